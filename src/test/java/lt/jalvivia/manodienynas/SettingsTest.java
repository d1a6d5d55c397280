/*
 * Exercises the Settings screen end to end: the notification switch, e-mail and password changes,
 * the checks that stop a bad password, the plus summary with the family table, and a pupil's
 * reminder to parents. settings logs in and opens Settings from the drawer. account waits until
 * the account child fragment reflects the server, and tapDialogButton clicks a dialog's button
 * once the dialog is attached. Assertions read the service's users by id through user. After an
 * e-mail or password change, the app is expected back at LoginActivity.
 */
package lt.jalvivia.manodienynas;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import diaryservice.DiaryState;
import lt.jalvivia.manodienynas.fragments.SettingsFragment;
import lt.jalvivia.manodienynas.utils.Globals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends ServiceTestBase {

    /** Taps the drawer row of this menu title, as a finger would. */
    static void tapDrawer(DiaryiumActivity a, String title) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.drawer_recycler_view);
        // Adapter positions run one ahead of the index getPositionByTitle returns.
        int pos = a.getNavigationDrawerFragment().getPositionByTitle(title) + 1;
        // Scrolling brings the row into the laid-out range, and the wait lasts until its view
        // holder is bound, since an off-screen row has none to click.
        list.scrollToPosition(pos);
        waitFor(() -> list.findViewHolderForAdapterPosition(pos) != null);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        waitFor(() -> true);
    }

    /**
     * Logs in and opens Settings from the drawer. The app's remembered notification switch starts
     * off, so account(..) can tell when the server's state (on) has arrived.
     */
    static SettingsFragment settings(String email, String password) {
        Globals.getInstance().setNotificationsEnabled(false);
        DiaryiumActivity a = login(email, password);
        tapDrawer(a, "menu_settings");
        return (SettingsFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The account part of Settings, once it shows the server's notification state (on). */
    private static View account(SettingsFragment s) {
        // The account section is a child fragment, so it is found in the Settings fragment's child
        // manager, not the activity's.
        View v = s.getChildFragmentManager().findFragmentByTag("settings_account").getView();
        waitFor(((CheckBox) v.findViewById(R.id.enable_notifications))::isChecked);
        return v;
    }

    private static void type(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    private static void tapDialogButton(Fragment host, String tag, int button) {
        // Dialogs attach asynchronously, so the helper waits for the tagged fragment before
        // reaching into its view.
        waitFor(() -> host.getChildFragmentManager().findFragmentByTag(tag) != null);
        ((DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag)).getView()
                .findViewById(button).performClick();
        waitFor(() -> true);
    }

    private static DiaryState.User user(long glid) {
        return server.state().user(glid);
    }

    @Test
    public void notificationSwitchShowsAndTurnsOffTheServerState() {
        SettingsFragment s = settings("petras@example.com", "Parent2026");
        CheckBox box = (CheckBox) account(s).findViewById(R.id.enable_notifications);
        // Unticking the box only opens the confirmNotificationDisable dialog. Its positive button
        // sends the change, after which user 1001's server flag is false.
        box.performClick();
        tapDialogButton(s, "confirmNotificationDisable", R.id.positive);
        waitFor(() -> !user(1001).notifications);
        assertFalse(box.isChecked());
    }

    @Test
    public void changedEmailIsConfirmedAndUsedAtTheNextLogin() {
        View v = account(settings("petras@example.com", "Parent2026"));
        type(v, R.id.new_email, "petras.p@example.com");
        // The server holds the new address as soon as the app returns to the login screen.
        v.findViewById(R.id.update_email_button).performClick();
        LoginActivity login = next(LoginActivity.class);
        assertEquals("petras.p@example.com", user(1001).email);
        typeLogin(login, "petras.p@example.com", "Parent2026");
        // The first login with the new address is held at the CONFIRM_EMAIL_PROMPT dialog.
        // Confirming that same address there sets emailConfirmed, and only the second login
        // reaches the diary.
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("CONFIRM_EMAIL_PROMPT") != null);
        View prompt = ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("CONFIRM_EMAIL_PROMPT")).getView();
        type(prompt, R.id.prompt_string, "petras.p@example.com");
        prompt.findViewById(R.id.positive).performClick();
        waitFor(() -> user(1001).emailConfirmed);
        typeLogin(login, "petras.p@example.com", "Parent2026");
        next(DiaryiumActivity.class);
    }

    @Test
    public void changedPasswordIsNeededForTheNextLogin() {
        View v = account(settings("petras@example.com", "Parent2026"));
        type(v, R.id.current_password, "Parent2026");
        type(v, R.id.new_password, "Ruduo2026!");
        type(v, R.id.repeat_password, "Ruduo2026!");
        v.findViewById(R.id.update_password_button).performClick();
        LoginActivity login = next(LoginActivity.class);
        typeLogin(login, "petras@example.com", "Parent2026");
        // The old password now fails: a toast appears and no activity starts. The new password
        // then opens the diary.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(shadowOf(getApplication()).getNextStartedActivity());
        typeLogin(login, "petras@example.com", "Ruduo2026!");
        next(DiaryiumActivity.class);
    }

    @Test
    public void passwordChecksStopABadChangeBeforeTheServer() {
        View v = account(settings("petras@example.com", "Parent2026"));
        EditText current = (EditText) v.findViewById(R.id.current_password);
        EditText fresh = (EditText) v.findViewById(R.id.new_password);
        EditText repeat = (EditText) v.findViewById(R.id.repeat_password);
        // Each row breaks one rule, and flagged holds the field expected to show the error at the
        // same index. The rules are a wrong current password, a too-short new one, and a repeat
        // that differs from the new one in its last character.
        String[][] cases = {{"Parent2027", "Ruduo2026!", "Ruduo2026!"}, {"Parent2026", "Short1", "Short1"},
                {"Parent2026", "Ruduo2026!", "Ruduo2026?"}};
        EditText[] flagged = {current, fresh, repeat};
        for (int i = 0; i < cases.length; i++) {
            // Errors are cleared first so the check sees only the error this case raised.
            current.setError(null);
            fresh.setError(null);
            repeat.setError(null);
            current.setText(cases[i][0]);
            fresh.setText(cases[i][1]);
            repeat.setText(cases[i][2]);
            v.findViewById(R.id.update_password_button).performClick();
            waitFor(() -> true);
            assertTrue("case " + i, flagged[i].getError() != null);
            // After every rejected case the server password is unchanged and no login screen
            // started, so nothing reached the service.
            assertEquals("Parent2026", user(1001).password);
            assertNull(shadowOf(getApplication()).getNextStartedActivity());
        }
    }

    @Test
    public void settingsShowThePlusTimeLeftAndTheFamilyTable() {
        // The clock is fixed at noon and paidTill is set to the next day, so one day is left,
        // shown as "1 d.". paidTill changes before Settings opens, so the screen's own request
        // sees it.
        server.state().clock = Clock.fixed(LocalDateTime.parse("2026-10-05T12:00:00").toInstant(ZoneOffset.UTC), ZoneOffset.UTC);
        DiaryiumActivity a = login("petras@example.com", "Parent2026");
        user(1001).paidTill = "2026-10-06";
        tapDrawer(a, "menu_settings");
        SettingsFragment s = (SettingsFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        View v = s.getView();
        LinearLayout table = (LinearLayout) v.findViewById(R.id.table_body);
        // The family table fills asynchronously: two rows, the first naming the pupil and the
        // second showing the activated status.
        waitFor(() -> table.getChildCount() == 2);
        assertEquals(View.VISIBLE, v.findViewById(R.id.plus_ordered).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.plus_not_ordered).getVisibility());
        assertEquals("1 d.", ((TextView) v.findViewById(R.id.days_left)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.order_holder).getVisibility());
        assertEquals(s.getString(R.string.order_more), ((TextView) v.findViewById(R.id.order_btn)).getText().toString());
        assertEquals("Jonas Petraitis", ((TextView) table.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals(s.getString(R.string.activated),
                ((TextView) table.getChildAt(1).findViewById(R.id.plus_status)).getText().toString());
        assertTrue(Globals.getInstance().isDiaryiumPlus());
    }

    @Test
    public void childRemindsBothParentsThroughTheServer() {
        SettingsFragment s = settings("jonas@example.com", "Pupil2026");
        View remind = s.getView().findViewById(R.id.remind_parent_button);
        // For the pupil account the remind button shows and the order block is hidden.
        assertEquals(View.VISIBLE, remind.getVisibility());
        assertEquals(View.GONE, s.getView().findViewById(R.id.order_holder).getVisibility());
        // The message count is taken before the reminder, so the reminder is read at that index.
        // It must come from pupil 3001 and go to both 1001 and 1002.
        int before = server.state().messages.size();
        remind.performClick();
        tapDialogButton(s, "parentSelectDialog", R.id.positive);
        waitFor(() -> s.getString(R.string.successfuly_reminded).equals(ShadowToast.getTextOfLatestToast()));
        DiaryState.Message note = server.state().messages.get(before);
        assertEquals(3001, note.sender);
        assertTrue(note.recipients.contains(1001L) && note.recipients.contains(1002L));
    }
}
