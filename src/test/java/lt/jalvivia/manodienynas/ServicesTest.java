/*
 * Drives the app end to end under Robolectric and asserts on the service state read through
 * server.state(). The helpers repeat each step the way the system would. settled waits for the
 * inbox, and tapDrawer lays out the drawer and clicks a row. started turns the last recorded
 * activity start into a running controller, and scan delivers an NFC tag through the
 * foreground-dispatch PendingIntent. A test that must hold back the service's answers, or must add
 * data the service reads, does so inside a synchronized block on server.state().
 */
package lt.jalvivia.manodienynas;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import diaryservice.DiaryState;
import lt.jalvivia.idamasads.AdsLayout;
import lt.jalvivia.manodienynas.gps.servises.GEOService;
import lt.jalvivia.manodienynas.helpdesk.HelpdeskFragment;
import lt.jalvivia.manodienynas.services.DataChecker;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.MainMenuBuilder;
import lt.jalvivia.manodienynas.utils.entities.UserData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

public class ServicesTest extends ServiceTestBase {

    /** Lets the start screen (the inbox) load, so that nothing is left in flight for the next test. */
    private static DiaryiumActivity settled(DiaryiumActivity diary) {
        // The inbox counts as loaded only when its adapter exists and holds at least one row, so
        // callers must log in as a user who has mail.
        RecyclerView inbox = (RecyclerView) diary.findViewById(R.id.mbox_recycler_view);
        waitFor(() -> inbox.getAdapter() != null && inbox.getAdapter().getItemCount() > 0);
        return diary;
    }

    private static DiaryiumActivity diary(String email, String password) {
        return settled(login(email, password));
    }

    /** Taps the drawer row of this menu entry, as the user would. */
    private static void tapDrawer(DiaryiumActivity diary, String title) {
        RecyclerView rows = (RecyclerView) diary.findViewById(R.id.drawer_recycler_view);
        // Adapter positions run one ahead of the index getPositionByTitle returns, hence the plus
        // one.
        int position = diary.getNavigationDrawerFragment().getPositionByTitle(title) + 1;
        // The rows are measured and laid out at a fixed 480 by 5000 pixels so every row gets a
        // bound view holder. Without a layout, findViewHolderForAdapterPosition gives null and the
        // click below throws.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 5000);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        waitFor(() -> true);
    }

    /** The intent the app started last, built as the system would into a running activity. */
    private static <T extends Activity> ActivityController<T> started(Class<T> type) {
        // peek leaves the start in the queue so the wait can poll. getNextStartedActivity then
        // takes it off, so a later call sees only newer starts.
        waitFor(() -> shadowOf(getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** A card with this number comes near: the foreground dispatch sends its intent with the tag. */
    private static void scan(ActivityController<CheckInActivity> screen, NfcAdapter nfc, long cardNo) throws Exception {
        // The card number becomes a four-byte tag id, lowest byte first, and bits above 32 are
        // dropped. For 987654321 (0x3ADE68B1) the bytes are 0xB1, 0x68, 0xDE, 0x3A.
        byte[] id = new byte[4];
        for (int i = 0; i < id.length; i++) id[i] = (byte) (cardNo >> (8 * i));
        // createMockTag is hidden API, so it is reached by reflection; the tag has no
        // technologies, no extras and a zero service handle.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, id), ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(Bundle[].class, new Bundle[0]), ClassParameter.from(long.class, 0L));
        // Sending the screen's registered dispatch PendingIntent only records an activity start.
        // That intent is taken off the queue and handed to the running screen through newIntent.
        PendingIntent dispatch = shadowOf(nfc).getIntent();
        dispatch.send(getApplication(), 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        Intent delivered = shadowOf(getApplication()).getNextStartedActivity();
        screen.newIntent(delivered);
    }

    @Test
    public void teacherChecksPupilsInAndOutAndSendsTheAbsent() throws Exception {
        shadowOf(getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getApplication());
        shadowOf(nfc).setEnabled(true);

        DiaryiumActivity diary = diary("rasa@example.com", "Teacher2026");
        tapDrawer(diary, MainMenuBuilder.ACTIVITY_CHECKIN);
        ActivityController<CheckInActivity> screen = started(CheckInActivity.class);
        CheckInActivity checkIn = screen.get();
        Spinner groups = (Spinner) checkIn.findViewById(R.id.groups);
        waitFor(() -> groups.getAdapter().getCount() == 3);
        groups.setSelection(1, false);
        ListView list = (ListView) checkIn.findViewById(R.id.children_list);
        // The list has header or footer views, so the pupil rows come from the wrapped adapter,
        // and positions below are pupil positions.
        ListAdapter pupils = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitFor(() -> pupils.getCount() == 2);
        assertEquals("Greta Petraitytė", text(pupils.getView(0, null, list), R.id.label));

        // Scanning a card once fills only that pupil's check-in time and leaves check-out empty.
        // Scanning the same card again fills check-out, and both scans land on one server record
        // for pupil 3002.
        scan(screen, nfc, 987654321L);
        waitFor(() -> !text(pupils.getView(0, null, list), R.id.checkin).isEmpty());
        assertEquals("", text(pupils.getView(0, null, list), R.id.checkout));
        scan(screen, nfc, 987654321L);
        waitFor(() -> !text(pupils.getView(0, null, list), R.id.checkout).isEmpty());
        DiaryState.Attendance record = server.state().attendance.get(0);
        assertEquals(3002, record.glid);
        assertNotNull(record.checkout);

        // Only the pupil never scanned is sent as absent, so the server gets exactly one absence,
        // for 3004.
        checkIn.findViewById(R.id.send_absent_btn).performClick();
        waitFor(() -> checkIn.getString(R.string.absents_marked).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.state().absences.size());
        assertEquals(3004, server.state().absences.get(0).glid);
    }

    /** NFC on, and Rasa's check-in screen with her two groups listed. */
    private static ActivityController<CheckInActivity> checkInScreen() {
        shadowOf(getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(getApplication())).setEnabled(true);
        tapDrawer(diary("rasa@example.com", "Teacher2026"), MainMenuBuilder.ACTIVITY_CHECKIN);
        ActivityController<CheckInActivity> screen = started(CheckInActivity.class);
        waitFor(() -> ((Spinner) screen.get().findViewById(R.id.groups)).getAdapter().getCount() == 3);
        return screen;
    }

    @Test
    public void cardScannedWhileTheGroupsPupilsLoadLeavesThemListed() throws Exception {
        ActivityController<CheckInActivity> screen = checkInScreen();
        // Holding the state's monitor stalls the service, per the inline note, so the pupils
        // request raised by the selection is still unanswered when the card arrives.
        synchronized (server.state()) { // the service answers neither request before the scan
            ((Spinner) screen.get().findViewById(R.id.groups)).setSelection(1, false);
            shadowOf(Looper.getMainLooper()).idle();
            scan(screen, NfcAdapter.getDefaultAdapter(getApplication()), 987654321L);
        }
        ListView list = (ListView) screen.get().findViewById(R.id.children_list);
        // Once the monitor is released, the list must still fill with both pupils, even though a
        // scan came in mid-load.
        waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2);
    }

    @Test
    public void pupilsOfAGroupLeftWhileTheyLoadStayWithThatGroup() {
        CheckInActivity checkIn = checkInScreen().get();
        Spinner groups = (Spinner) checkIn.findViewById(R.id.groups);
        ListView list = (ListView) checkIn.findViewById(R.id.children_list);
        ListAdapter pupils = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        groups.setSelection(2, false);
        waitFor(() -> pupils.getCount() == 2);
        // Switching to group 1 and straight back to group 2 leaves group 1's answer in flight
        // while group 2 is shown.
        groups.setSelection(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        groups.setSelection(2, false);
        // A plain two-second wall-clock wait gives the late group-1 answer time to arrive. The
        // second row must still hold group 2's pupil, so a stale answer may not replace the group
        // now selected.
        long until = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals("Rūta Vaitkutė", text(pupils.getView(1, null, list), R.id.label));
        // Group 1 is then loaded fully, and the return to group 2 must again show group 2's own
        // pupils.
        groups.setSelection(1, false);
        waitFor(() -> pupils.getCount() == 2 && text(pupils.getView(0, null, list), R.id.label).equals("Greta Petraitytė"));
        groups.setSelection(2, false);
        waitFor(() -> true);
        assertEquals("Rūta Vaitkutė", text(pupils.getView(1, null, list), R.id.label));
    }

    @Test
    public void weRecommendShowsTheServersText() {
        DiaryiumActivity diary = diary("petras@example.com", "Parent2026");
        tapDrawer(diary, MainMenuBuilder.ACTIVITY_WE_RECOMMEND);
        WeRecommendActivity page = started(WeRecommendActivity.class).get();
        WebView web = (WebView) page.findViewById(R.id.content_web_view);
        // The wait polls until any loadDataWithBaseURL happens, and the data loaded must equal the
        // server's recommendations text.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertEquals(server.state().recommendationsText, shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void helpDeskMessageReachesTheServer() {
        DiaryiumActivity diary = diary("jonas@example.com", "Pupil2026");
        tapDrawer(diary, MainMenuBuilder.ACTIVITY_HELPDESK);
        // For the pupil account the helpdesk opens as a fragment in the diary's container, not as
        // a new activity.
        HelpdeskFragment help = (HelpdeskFragment) diary.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        EditText message = (EditText) help.getView().findViewById(R.id.helpdesk_message);
        message.setText("The schedule shows no lessons on Monday");
        help.getView().findViewById(R.id.helpdesk_send_btn).performClick();
        // The toast marks the reply. The server then holds one ticket from pupil 3001 with the
        // typed text, and the field is cleared.
        waitFor(() -> diary.getString(R.string.helpdesk_message_sent).equals(ShadowToast.getTextOfLatestToast()));
        DiaryState.Ticket ticket = server.state().tickets.get(0);
        assertEquals(3001, ticket.glid);
        assertEquals("The schedule shows no lessons on Monday", ticket.message);
        assertEquals("", message.getText().toString());
    }

    @Test
    public void hourlyCheckCountsNewMailOnTheBadgesAndReloadsTheInbox() {
        DiaryiumActivity diary = diary("petras@example.com", "Parent2026");
        RecyclerView inbox = (RecyclerView) diary.findViewById(R.id.mbox_recycler_view);
        int shown = inbox.getAdapter().getItemCount();
        // The new message goes to user 1001, the parent logged in here, and is stamped with the
        // service clock's now.
        DiaryState.Message mail = new DiaryState.Message();
        mail.id = 9100;
        mail.sender = 2002;
        mail.schoolId = 10;
        mail.recipients.add(1001L);
        mail.subject = "Trip money";
        mail.created = server.state().now();
        synchronized (server.state()) {
            server.state().messages.add(mail);
        }

        AlarmManager alarms = (AlarmManager) diary.getSystemService(Context.ALARM_SERVICE);
        // Firing the next scheduled alarm yields a service start. That intent is run through
        // DataChecker synchronously with handleIntent rather than on a worker thread.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        waitFor(() -> shadowOf(getApplication()).peekNextStartedService() != null);
        Intent run = shadowOf(getApplication()).getNextStartedService();
        Robolectric.buildIntentService(DataChecker.class, run).create().handleIntent();

        // The per-menu counts live in the user-specific preferences named by UserData. After the
        // check, the messages entry and the drawer bubble both show 2, and the inbox gains exactly
        // one row.
        SharedPreferences prefs = diary.getSharedPreferences(UserData.load(diary).getUserSpecificPreferencesName(), Context.MODE_PRIVATE);
        assertEquals(2, prefs.getInt(MainMenuBuilder.ACTIVITY_MESSAGES, 0));
        TextView bubble = (TextView) diary.findViewById(R.id.bubble_new);
        waitFor(() -> inbox.getAdapter().getItemCount() == shown + 1);
        assertEquals("2", bubble.getText().toString());
        assertEquals(View.VISIBLE, bubble.getVisibility());
    }

    @Test
    public void loginKeepsAPushToken() {
        // The token is cleared first so the wait below can only pass if logging in stores a fresh
        // one.
        UserData.load(getApplication()).setToken(null);
        diary("petras@example.com", "Parent2026");
        waitFor(() -> UserData.load(getApplication()).getToken() != null);
    }

    @Test
    public void childsLocationServiceSendsTheLastKnownLocation() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(54.6872);
        fix.setLongitude(25.2797);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        diary("jonas@example.com", "Pupil2026");
        // Logging in can start several services, so the queue is drained until the GEOService
        // start turns up. A null start means it never started.
        Intent start = shadowOf(getApplication()).getNextStartedService();
        while (start != null && !GEOService.class.getName().equals(start.getComponent().getClassName()))
            start = shadowOf(getApplication()).getNextStartedService();
        assertNotNull(start);
        // One start command is enough. The server must get exactly one location, for pupil 3001,
        // matching the planted last known fix to within 1e-6 degrees.
        Robolectric.buildService(GEOService.class, start).create().startCommand(0, 1);
        waitFor(() -> server.state().locations.size() == 1);
        DiaryState.Location sent = server.state().locations.get(0);
        assertEquals(3001, sent.glid);
        assertEquals(54.6872, sent.lat, 1e-6);
        assertEquals(25.2797, sent.lng, 1e-6);
    }

    @Test
    public void serversBannerShowsAboveTheDiaryAndWithoutOneTheAdSlotTakesOver() {
        // Logging in by hand instead of through diary keeps the diary's controller, so the test
        // can pause and resume it later.
        typeLogin(launch(), "petras@example.com", "Parent2026");
        ActivityController<DiaryiumActivity> screen = started(DiaryiumActivity.class);
        DiaryiumActivity diary = settled(screen.get());
        LinearLayout holder = (LinearLayout) diary.findViewById(R.id.ads_holder);
        waitFor(() -> holder.getVisibility() == View.VISIBLE);
        AdsLayout banner = (AdsLayout) holder.getChildAt(0);
        WebView web = (WebView) banner.findViewById(lt.jalvivia.idamasads.R.id.ads_web_view);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(server.state().bannerHtml));
        LinearLayout adSlot = (LinearLayout) diary.findViewById(R.id.ad_holder);
        assertEquals(0, adSlot.getChildCount());

        // With the banner HTML emptied, a pause and resume make the screen fetch again. This time
        // the ad slot gets one AdView and the banner holder becomes GONE.
        server.state().bannerHtml = "";
        screen.pause().resume();
        waitFor(() -> adSlot.getChildCount() == 1);
        assertTrue(adSlot.getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, holder.getVisibility());
    }

    @Test
    public void plusAccountSeesNeitherTheBannerNorTheAdSlot() {
        // A paid-till date one month past the service's today makes the parent a plus account.
        server.state().user(1001).paidTill = server.state().today().plusMonths(1).toString();
        DiaryiumActivity diary = diary("petras@example.com", "Parent2026");
        assertTrue(Globals.getInstance().isDiaryiumPlus());
        assertEquals(0, ((LinearLayout) diary.findViewById(R.id.ads_holder)).getChildCount());
        assertEquals(0, ((LinearLayout) diary.findViewById(R.id.ad_holder)).getChildCount());
    }

    @Test
    public void screenViewsReachTheTracker() {
        diary("petras@example.com", "Parent2026");
        List<String> screens = new ArrayList<>();
        // Screen names come from every hit the default tracker recorded. The list is printed on
        // failure.
        for (Map<String, String> hit : Globals.getInstance().getDefaultTracker().getHits())
            screens.add(hit.get(Tracker.SCREEN_NAME));
        assertTrue(screens.toString(), screens.contains("LoginActivity"));
        assertTrue(screens.toString(), screens.contains("MessageBoxFragment"));
        assertTrue(screens.toString(), !screens.contains("DiaryiumActivity"));
    }
}
