/*
 * Exercises the messaging screens against the test server of ServiceTestBase. It covers the inbox
 * with paging, starring and deletion by menu and by swipe, opening threads and attachments,
 * writing, forwarding and replying, managing recipient groups, and opening messages from push
 * intents. Helpers drive the UI as a user would and use reflection where the support library has
 * no public hook; each test then checks the outcome in the server's DiaryState. The chooser round
 * trip shares state: choose stores the launch intent and the chooser activity, tab works on that
 * chooser, and back must follow to deliver the chooser's result to the caller.
 */
package lt.jalvivia.manodienynas;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import diaryservice.DiaryState;
import lt.jalvivia.manodienynas.utils.MainMenuBuilder;
import lt.jalvivia.manodienynas.utils.entities.MainMenuItem;
import lt.jalvivia.manodienynas.utils.entities.UserData;
import lt.jalvivia.manodienynas.utils.entities.UserGroup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

public class MailTest extends ServiceTestBase {

    /**
     * The intent that started the chooser, kept so back can return the chooser's result against
     * it; only set once choose has run in the current test.
     */
    private Intent request;
    private ReceiversListActivity chooser;

    /**
     * Runs everything queued on the main looper, so clicks and posted UI updates take effect
     * before the next lookup.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the drawer's Messages entry, or its sub-item with this title key. */
    private static void openMail(DiaryiumActivity act, String title) {
        // Starts from the Messages item and swaps in the sub-item whose title equals the key. If
        // none matches, Messages itself is selected, which is how the inbox is opened.
        MainMenuItem item = act.getNavigationDrawerFragment().getItemByTitle(MainMenuBuilder.ACTIVITY_MESSAGES);
        for (MainMenuItem sub : item.getMainMenuSubItems()) if (sub.getTitle().equals(title)) item = sub;
        act.onMainMenuItemSelected(item);
        idle();
    }

    private static RecyclerView box(DiaryiumActivity act) {
        return (RecyclerView) act.findViewById(R.id.mbox_recycler_view);
    }

    /**
     * Scrolls first so the row is laid out; findViewHolderForAdapterPosition returns null for a
     * row that is not, and the lookup would then throw.
     */
    private static View row(DiaryiumActivity act, int position, int id) {
        box(act).scrollToPosition(position);
        idle();
        return box(act).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Swipes the mailbox's row at this position away, as the list's swipe handler gets it. */
    private static void swipe(DiaryiumActivity act, int position) throws Exception {
        // The touch helper sits among the RecyclerView's private item decorations and its callback
        // is a private field, so both are reached by reflection; every ItemTouchHelper found
        // receives a left swipe.
        Field decorations = RecyclerView.class.getDeclaredField("mItemDecorations");
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        decorations.setAccessible(true);
        callback.setAccessible(true);
        for (Object d : (List<?>) decorations.get(box(act))) {
            if (d instanceof ItemTouchHelper) ((ItemTouchHelper.Callback) callback.get(d))
                    .onSwiped(box(act).findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        }
        idle();
    }

    /** Petras's inbox with eight more threads, so it holds more than one page; its first page shown. */
    private static DiaryiumActivity fullInbox() {
        // Eight extra threads, ids 9100 to 9107, from user 2002 to user 1001. They are added to
        // the server state before login, so the first fetch includes them.
        for (int i = 0; i < 8; i++) {
            DiaryState.Message m = new DiaryState.Message();
            m.id = 9100 + i;
            m.sender = 2002;
            m.recipients.add(1001L);
            m.schoolId = 10;
            m.subject = "Note " + i;
            m.created = "2026-10-1" + i + " 10:00:00";
            server.state().messages.add(m);
        }
        DiaryiumActivity act = login("petras@example.com", "Parent2026");
        openMail(act, MainMenuBuilder.ACTIVITY_MESSAGES);
        // With the three threads the inbox holds otherwise, that makes 11. The first page shows
        // 10, so a later scroll must fetch the eleventh.
        waitFor(() -> box(act) != null && box(act).getAdapter().getItemCount() == 10);
        return act;
    }

    /** Petras opens the inbox and the message at this row. */
    private static DiaryiumActivity openMessage(int position) {
        DiaryiumActivity act = login("petras@example.com", "Parent2026");
        openMail(act, MainMenuBuilder.ACTIVITY_MESSAGES);
        // Waits until the row exists, clicks it, and returns once the message view's subject is
        // present.
        waitFor(() -> box(act) != null && box(act).getAdapter().getItemCount() > position);
        row(act, position, R.id.item_clickable).performClick();
        waitFor(() -> act.findViewById(R.id.message_subject) != null);
        return act;
    }

    /** The dialog shown with this tag, by the activity or by its content fragment. */
    private static DialogFragment dialog(FragmentActivity act, String tag) {
        idle();
        FragmentManager fm = act.getSupportFragmentManager();
        Fragment content = fm.findFragmentById(R.id.fragment_container);
        // A dialog may belong to the activity or to the fragment in fragment_container. The
        // activity's manager is used if it holds the tag or there is no content fragment;
        // otherwise the content's child manager is used.
        return (DialogFragment) (fm.findFragmentByTag(tag) != null || content == null ? fm
                : content.getChildFragmentManager()).findFragmentByTag(tag);
    }

    /** Add recipient -> the tab with this label -> tick the person. */
    private void choose(Activity caller, int addButton, String tab, String person) {
        caller.findViewById(addButton).performClick();
        // Peeks rather than pops, so the started intent stays queued for next(), and keeps it for
        // the result delivery in back.
        request = shadowOf(getApplication()).peekNextStartedActivity();
        chooser = next(ReceiversListActivity.class);
        waitFor(() -> chooser.getGroups().size() > 0);
        int page = 0;
        while (!chooser.getGroups().get(page).getLabel().equals(tab)) page++;
        chooser.getSupportActionBar().selectTab(chooser.getSupportActionBar().getTabAt(page));
        idle();
        ListView list = ((ListFragment) chooser.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page)).getListView();
        waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row whose label matches is clicked, which toggles its tick.
            if (text(list.getChildAt(i), R.id.label).equals(person)) list.performItemClick(list.getChildAt(i), i, i);
        }
    }

    /** Leaves the chooser (back, unless it finished itself); its result reaches the caller. */
    private void back(Activity caller) {
        // The chooser may already be finishing after a pick; only otherwise is back pressed. Its
        // result code and intent are then delivered to the caller.
        if (!chooser.isFinishing()) chooser.onBackPressed();
        shadowOf(caller).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** Shows the open chooser's tab with this label; its page. */
    private ListFragment tab(String label) {
        // Same page lookup as in choose, but without waiting for the list's rows.
        int page = 0;
        while (!chooser.getGroups().get(page).getLabel().equals(label)) page++;
        chooser.getSupportActionBar().selectTab(chooser.getSupportActionBar().getTabAt(page));
        idle();
        return (ListFragment) chooser.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
    }

    private static DiaryState.Message last() {
        // Messages sent during a test are read as the last entry of the server's list.
        List<DiaryState.Message> all = server.state().messages;
        return all.get(all.size() - 1);
    }

    @Test
    public void parentPagesOpensStarsAndDeletesMail() {
        DiaryiumActivity act = fullInbox();
        // Scrolling far past the end triggers the next page, taking the count from 10 to 11.
        box(act).scrollBy(0, 100000);
        waitFor(() -> box(act).getAdapter().getItemCount() == 11);

        // star the first thread, then long-press it and delete it after confirming
        row(act, 0, R.id.importance).performClick();
        // Row 0 is thread 9001, and the star must be stored for user 1001.
        waitFor(() -> server.state().message(9001).starredBy.contains(1001L));
        row(act, 0, R.id.item_clickable).performLongClick();
        shadowOf(act).clickMenuItem(R.id.delete);
        // The confirmation is a DialogFragment tagged confirm_deletion, and its positive button
        // sends the delete.
        dialog(act, "confirm_deletion").getView().findViewById(R.id.positive).performClick();
        waitFor(() -> box(act).getAdapter().getItemCount() == 10);
        assertTrue(server.state().message(9001).deletedBy.contains(1001L));
        assertEquals("Lithuanian homework", text(row(act, 0, R.id.item_clickable), R.id.activity_messages_received_list_item_theme));

        // open the unread parents' meeting: the thread shows and the server marks it read
        row(act, 1, R.id.item_clickable).performClick();
        waitFor(() -> act.findViewById(R.id.message_subject) != null);
        assertEquals("Parents' meeting", text(act.findViewById(R.id.message_layout), R.id.message_subject));
        assertTrue(server.state().message(9006).readBy.contains(1001L));

        // the deleted box holds the old notice and the thread just deleted
        openMail(act, "mailbox_deleted");
        waitFor(() -> box(act) != null && box(act).getAdapter().getItemCount() == 2);
    }

    @Test
    public void starTappedWhileTheNextPageLoadsKeepsThatPage() {
        DiaryiumActivity act = fullInbox();
        box(act).scrollBy(0, 100000);
        // The star on row 9 is tapped right after the scroll that starts the next page's fetch,
        // before the eleventh row arrives; thread 9101 must still end up starred.
        box(act).findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.importance).performClick();
        waitFor(() -> box(act).getAdapter().getItemCount() == 11);
        assertTrue(server.state().message(9101).starredBy.contains(1001L));
    }

    @Test
    public void rowSwipedBeforeTheLastSnackbarEndsIsDeletedToo() throws Exception {
        DiaryiumActivity act = login("petras@example.com", "Parent2026");
        openMail(act, MainMenuBuilder.ACTIVITY_MESSAGES);
        waitFor(() -> box(act) != null && box(act).getAdapter().getItemCount() == 3);
        // Two swipes on row 0: the first hides thread 9001, and the second then acts on the row
        // below it, thread 9003.
        swipe(act, 0);
        swipe(act, 0);
        // the first row's delete, sent as the second snackbar replaces its own, and the reload after it
        waitFor(() -> server.state().message(9001).deletedBy.contains(1001L) && box(act).getAdapter().getItemCount() == 2);
        // Advancing the looper clock by three seconds lets the second snackbar run out, which
        // sends the second delete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> server.state().message(9003).deletedBy.contains(1001L) && box(act).getAdapter().getItemCount() == 1);
        assertTrue(server.state().message(9001).deletedBy.contains(1001L));
    }

    @Test
    public void mailboxScrollsWhileASwipedRowIsDeleted() throws Exception {
        DiaryiumActivity act = fullInbox();
        swipe(act, 0);
        // Lets the swipe's snackbar run out, then scrolls while the delete and the reload are in
        // flight; the list must settle at 10 rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        box(act).scrollBy(0, 1000);
        waitFor(() -> server.state().message(9001).deletedBy.contains(1001L) && box(act).getAdapter().getItemCount() == 10);

        // the same while a pull to refresh reloads the list
        SwipeRefreshLayout pull = (SwipeRefreshLayout) act.findViewById(R.id.swipe_refresh);
        // The refresh listener is private to SwipeRefreshLayout, so it is read by reflection and
        // called directly, with the spinner set first as a pull would set it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        box(act).scrollBy(0, 1000);
        waitFor(() -> !pull.isRefreshing() && box(act).getAdapter().getItemCount() == 10);
    }

    @Test
    public void backFromAMessageThenBackLeavesTheSelection() {
        DiaryiumActivity act = openMessage(0);
        // Back from the message returns to the inbox. A long press then starts a selection, and
        // the second back must clear it instead of closing the activity.
        act.onBackPressed();
        waitFor(() -> box(act) != null && box(act).getAdapter().getItemCount() > 0);
        row(act, 0, R.id.item_clickable).performLongClick();
        act.onBackPressed();
        idle();
        assertTrue(!act.isFinishing() && act.findViewById(R.id.mbox_recycler_view) != null);
    }

    @Test
    public void attachmentOpensInAViewerAndAllDownload() throws IOException {
        DiaryiumActivity act = openMessage(0);
        ViewGroup rows = (ViewGroup) act.findViewById(R.id.message_attachments);
        assertEquals(2, rows.getChildCount());
        View plan = null;
        // Rows are matched by prefix because the row text may hold more than the file name, and
        // the row order is not assumed.
        for (int i = 0; i < 2; i++) if (text(rows.getChildAt(i), R.id.attachment_name).startsWith("excursion-plan.txt")) plan = rows.getChildAt(i);
        plan.findViewById(R.id.attachment_name).performClick();
        waitFor(() -> shadowOf(getApplication()).peekNextStartedActivity() != null);
        Intent view = shadowOf(getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Opening goes through a content URI with this authority. Its last path segment names the
        // copy in the cache directory, whose bytes must equal attachment 77.
        assertEquals("lt.jalvivia.manodienynas.file", view.getData().getAuthority());
        File cached = new File(act.getCacheDir(), view.getData().getLastPathSegment());
        assertArrayEquals(server.state().attachment(77).bytes(), Files.readAllBytes(cached.toPath()));

        // Download all writes the files into the public Downloads directory; the wait treats two
        // notifications whose text is the done string as completion.
        act.findViewById(R.id.message_download_all).performClick();
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "permission-form.pdf");
        File txt = new File(pdf.getParentFile(), "excursion-plan.txt");
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> {
            int done = 0;
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (act.getString(R.string.done).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) done++;
            }
            return done == 2;
        });
        assertArrayEquals(server.state().attachment(78).bytes(), Files.readAllBytes(pdf.toPath()));
        assertArrayEquals(server.state().attachment(77).bytes(), Files.readAllBytes(txt.toPath()));
    }

    @Test
    public void failedAttachmentRequestsCloseTheirDialogAndNotification() {
        DiaryiumActivity act = openMessage(0);
        // Removing file 77 from the message makes that attachment's request fail while its row
        // stays on screen.
        server.state().message(9001).files.remove(77L);
        ViewGroup rows = (ViewGroup) act.findViewById(R.id.message_attachments);
        for (int i = 0; i < 2; i++) if (text(rows.getChildAt(i), R.id.attachment_name).startsWith("excursion-plan.txt")) rows.getChildAt(i).findViewById(R.id.attachment_name).performClick();
        // The latest dialog is that request's progress dialog, which must close after the failure.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());

        act.findViewById(R.id.message_download_all).performClick();
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification list must be exactly one done text, so the failed download's
        // notification must not remain.
        waitFor(() -> {
            List<String> texts = new ArrayList<>();
            for (Notification n : shadowOf(nm).getAllNotifications()) texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            return texts.equals(List.of(act.getString(R.string.done)));
        });
    }

    @Test
    public void teacherWritesToAParentAndSavesTheGroup() {
        DiaryiumActivity act = login("rasa@example.com", "Teacher2026");
        // The sub-item with this key opens WriteMessageActivity, taken next as the started
        // activity.
        openMail(act, "title_activity_write_message");
        WriteMessageActivity write = next(WriteMessageActivity.class);
        choose(write, R.id.add_recepient_button, "Parents", "Petras Petraitis");
        // With the person ticked, the chooser's create_new item saves the selection as a group
        // named through the inputGroupName prompt.
        shadowOf(chooser).clickMenuItem(R.id.create_new);
        DialogFragment prompt = dialog(chooser, "inputGroupName");
        ((EditText) prompt.getView().findViewById(R.id.prompt_string)).setText("Greta's parents");
        prompt.getView().findViewById(R.id.positive).performClick();
        back(write);
        // The chooser's result adds one recipient view to the form.
        assertEquals(1, ((ViewGroup) write.findViewById(R.id.recepients)).getChildCount());

        ((EditText) write.findViewById(R.id.message_subject_field)).setText("Excursion");
        ((EditText) write.findViewById(R.id.message_text_field)).setText("Who takes the bus on Friday?");
        shadowOf(write).clickMenuItem(R.id.mail_send);
        waitFor(write::isFinishing);
        DiaryState.Message sent = last();
        assertEquals(2001, sent.sender);
        assertEquals(List.of(1001L), sent.recipients);
        assertEquals("Excursion", sent.subject);
        // The group save may land after the send, so it is waited for; it is the second group,
        // owned by 2001 with member 1001.
        waitFor(() -> server.state().userGroups.size() == 2);
        DiaryState.UserGroup group = server.state().userGroups.get(1);
        assertEquals("Greta's parents", group.label);
        assertEquals(2001, group.owner);
        assertEquals(List.of(1001L), group.members);
    }

    @Test
    public void recipientUntickedOnAnotherTabIsUntickedInEachClass() {
        // A group owned by 2001 in school 20 holding user 3002, so the pupil ticked below is also
        // listed on this group's tab.
        DiaryState.UserGroup team = new DiaryState.UserGroup();
        team.id = 6;
        team.owner = 2001;
        team.schoolId = 20;
        team.label = "Olympiad team";
        team.members.add(3002L);
        server.state().userGroups.add(team);
        DiaryiumActivity act = login("rasa@example.com", "Teacher2026");
        openMail(act, "title_activity_write_message");
        choose(next(WriteMessageActivity.class), R.id.add_recepient_button, "Pupils", "Greta Petraitytė");
        assertEquals(1, chooser.getSelected().size());
        ListFragment pupils = tab("Pupils");
        Spinner classes = (Spinner) pupils.getView().findViewById(R.id.class_spinner);
        // Another class is shown before the untick, so returning to the first class must rebuild
        // its rows from the chooser's selection.
        classes.setSelection(1);
        idle();

        // Greta unticked on the group's tab (Rasa's school 20) is unticked in her class too
        ListView members = tab("Olympiad team").getListView();
        waitFor(() -> members.getChildCount() == 1);
        // Clicking the group's only member removes the tick made on the Pupils tab, leaving
        // nothing selected.
        members.performItemClick(members.getChildAt(0), 0, 0);
        assertTrue(chooser.getSelected().isEmpty());
        tab("Pupils");
        classes.setSelection(0);
        waitFor(() -> pupils.getListView().getChildCount() == 2);
        View greta = pupils.getListView().getChildAt(0);
        assertEquals("Greta Petraitytė", text(greta, R.id.label));
        assertFalse(((CheckBox) greta.findViewById(R.id.checkBox1)).isChecked());
    }

    @Test
    public void forwardCarriesTheOriginalAttachments() {
        DiaryiumActivity act = openMessage(0);
        act.findViewById(R.id.message_forward).performClick();
        WriteMessageActivity write = next(WriteMessageActivity.class);
        // Forwarding prefixes the subject with "fwd: " and carries both attachments into the form.
        assertEquals("fwd: Excursion on Friday", ((EditText) write.findViewById(R.id.message_subject_field)).getText().toString());
        assertEquals(2, ((ViewGroup) write.findViewById(R.id.attachments_holder)).getChildCount());
        choose(write, R.id.add_recepient_button, "Teachers", "Tomas Kazlauskas");
        back(write);
        shadowOf(write).clickMenuItem(R.id.mail_send);
        waitFor(write::isFinishing);

        DiaryState.Message sent = last();
        assertEquals(1001, sent.sender);
        assertEquals(List.of(2002L), sent.recipients);
        List<String> names = new ArrayList<>();
        // Each sent file is a new attachment; its bytes are compared with the original chosen by
        // extension, 78 for .pdf and 77 otherwise.
        for (long id : sent.files) {
            DiaryState.Attachment copy = server.state().attachment(id);
            names.add(copy.name);
            assertArrayEquals(server.state().attachment(copy.name.endsWith(".pdf") ? 78 : 77).bytes(), copy.bytes());
        }
        // Sorted so the check does not depend on upload order.
        names.sort(null);
        assertEquals(List.of("excursion-plan.txt", "permission-form.pdf"), names);
    }

    @Test
    public void forwardWithTheOriginalCopiedInlineSendsItOnce() {
        openMessage(0).findViewById(R.id.message_forward).performClick();
        WriteMessageActivity write = next(WriteMessageActivity.class);
        ((CheckBox) write.findViewById(R.id.quote)).setChecked(true);
        write.findViewById(R.id.inline).performClick();
        choose(write, R.id.add_recepient_button, "Teachers", "Tomas Kazlauskas");
        back(write);
        shadowOf(write).clickMenuItem(R.id.mail_send);
        waitFor(write::isFinishing);
        String text = last().text;
        assertEquals(text.indexOf("Excursion on Friday"), text.lastIndexOf("Excursion on Friday"));
    }

    @Test
    public void replyLandsWithTheOriginalSender() {
        // Row 1 is thread 9003, so the reply's parent must be 9003, and it goes from 1001 to 2002,
        // the original sender.
        DiaryiumActivity act = openMessage(1);
        act.findViewById(R.id.message_reply).performClick();
        ReplyMessageActivity reply = next(ReplyMessageActivity.class);
        ((EditText) reply.findViewById(R.id.message_text_field)).setText("Jonas will bring it tomorrow.");
        shadowOf(reply).clickMenuItem(R.id.mail_send);
        waitFor(reply::isFinishing);
        DiaryState.Message sent = last();
        assertEquals(9003, sent.parent);
        assertEquals(1001, sent.sender);
        assertEquals(List.of(2002L), sent.recipients);
        assertEquals("Jonas will bring it tomorrow.", sent.text);
    }

    @Test
    public void parentCreatesEditsAndDeletesOwnGroups() {
        DiaryiumActivity act = login("petras@example.com", "Parent2026");
        openMail(act, "manage_groups");
        ListView groups = (ListView) act.findViewById(R.id.groups);
        // The parent starts with one group of their own.
        waitFor(() -> groups.getAdapter().getCount() == 1);

        // a new group from the add button
        act.findViewById(R.id.add_btn).performClick();
        GroupActivity created = next(GroupActivity.class);
        ((EditText) created.findViewById(R.id.group_label_field)).setText("Form teacher");
        choose(created, R.id.group_add_members_button, "Teachers", "Rasa Jonaitienė");
        back(created);
        shadowOf(created).clickMenuItem(R.id.group_save);
        waitFor(created::isFinishing);
        // The new group is appended after the existing one, at index 1.
        assertEquals("Form teacher", server.state().userGroups.get(1).label);
        assertEquals(List.of(2001L), server.state().userGroups.get(1).members);

        // the existing group opened from its row and renamed in place
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        GroupActivity edited = next(GroupActivity.class);
        // Two member views must load before editing. The save then renames group 0 in place
        // without adding a group.
        waitFor(() -> ((ViewGroup) edited.findViewById(R.id.group_members)).getChildCount() == 2);
        EditText label = (EditText) edited.findViewById(R.id.group_label_field);
        assertEquals("Class trip", label.getText().toString());
        label.setText("Class trip 2027");
        shadowOf(edited).clickMenuItem(R.id.group_save);
        waitFor(edited::isFinishing);
        assertEquals(2, server.state().userGroups.size());
        assertEquals("Class trip 2027", server.state().userGroups.get(0).label);

        // Delete from the row's context menu, confirmed: the list is fetched again without it
        deleteFromContextMenu(act, groups, 0, R.id.positive);
        waitFor(() -> "Form teacher".equals(((UserGroup) groups.getAdapter().getItem(0)).getLabel()));
        assertEquals(1, groups.getAdapter().getCount());
        assertEquals(1, server.state().userGroups.size());
    }

    @Test
    public void cancelledGroupDeletionLeavesTheGroupOutOfTheNextOne() {
        // A second group owned by 1001 in school 10, so the list shows two rows.
        DiaryState.UserGroup choir = new DiaryState.UserGroup();
        choir.id = 6;
        choir.owner = 1001;
        choir.schoolId = 10;
        choir.label = "Choir";
        server.state().userGroups.add(choir);
        DiaryiumActivity act = login("petras@example.com", "Parent2026");
        openMail(act, "manage_groups");
        ListView groups = (ListView) act.findViewById(R.id.groups);
        waitFor(() -> groups.getAdapter().getCount() == 2);

        // Cancelling on row 0 must leave that group untouched. The confirmed delete on row 1 then
        // removes only the added group, and the original remains.
        deleteFromContextMenu(act, groups, 0, R.id.negative);
        deleteFromContextMenu(act, groups, 1, R.id.positive);
        waitFor(() -> groups.getAdapter().getCount() == 1);
        assertEquals("Class trip", ((UserGroup) groups.getAdapter().getItem(0)).getLabel());
        assertEquals(1, server.state().userGroups.size());
    }

    /** Long-press menu's Delete on a group's row, then a tap on the confirmation's button. */
    private static void deleteFromContextMenu(DiaryiumActivity act, ListView groups, int row, int button) {
        // Context menu info normally comes from the long-pressed view; here it is built for the
        // row and returned by a RoboMenuItem for Delete.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(groups.getChildAt(row), row, row);
        act.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        dialog(act, "confirm_group_deletion").getView().findViewById(button).performClick();
    }

    @Test
    public void pushForAnUnknownOrMissingMessageShowsAnError() {
        login("petras@example.com", "Parent2026");
        ActivityController<DiaryiumActivity> diary = Robolectric.buildActivity(DiaryiumActivity.class).setup();
        Intent push = new Intent(getApplication(), DiaryiumActivity.class).putExtra(DiaryiumActivity.FROM_PUSH, true)
                .putExtra(DiaryiumActivity.FRAGMENT_TO_SHOW, MainMenuBuilder.ACTIVITY_MESSAGES);
        ShadowToast.reset();
        // Message id 0 counts as no message: the errNoData toast shows, and no message view opens.
        diary.pause().newIntent(new Intent(push).putExtra(DiaryiumActivity.MESSAGE_ID, 0L)).resume();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(diary.get().getString(R.string.errNoData), ShadowToast.getTextOfLatestToast());
        assertNull(diary.get().findViewById(R.id.message_layout));

        ShadowToast.reset();
        // An id the server does not know gives a different toast, "Message not found".
        diary.pause().newIntent(new Intent(push).putExtra(DiaryiumActivity.MESSAGE_ID, 4242L)).resume();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Message not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushNamingNoDrawerItemLeavesTheBubbleFollowingTheCounters() {
        login("petras@example.com", "Parent2026");
        ActivityController<DiaryiumActivity> diary = Robolectric.buildActivity(DiaryiumActivity.class).setup();
        // A drawer key that matches no item must not stop the bubble from following counter
        // updates.
        diary.pause().newIntent(new Intent(getApplication(), DiaryiumActivity.class).putExtra(DiaryiumActivity.FROM_PUSH, true)
                .putExtra(DiaryiumActivity.FRAGMENT_TO_SHOW, "no_such_item")).resume();
        diary.pause().resume();
        diary.get().updateCounters(MainMenuBuilder.ACTIVITY_MESSAGES, 3);
        idle();
        // The bubble text must equal NEW_EVENTS_TOTAL as saved in the user-specific preferences.
        int total = getApplication().getSharedPreferences(UserData.load(getApplication()).getUserSpecificPreferencesName(), Context.MODE_PRIVATE)
                .getInt(MainMenuBuilder.NEW_EVENTS_TOTAL, 0);
        assertEquals(String.valueOf(total), ((TextView) diary.get().findViewById(R.id.bubble_new)).getText().toString());
    }

    @Test
    public void pushTappedWhileTheDiaryIsClosedOpensItsMessage() {
        login("petras@example.com", "Parent2026");
        Intent push = new Intent(getApplication(), DiaryiumActivity.class).putExtra(DiaryiumActivity.FROM_PUSH, true)
                .putExtra(DiaryiumActivity.FRAGMENT_TO_SHOW, MainMenuBuilder.ACTIVITY_MESSAGES)
                .putExtra(DiaryiumActivity.MESSAGE_ID, server.state().messages.get(0).id);
        // Here the push is the launch intent rather than one delivered through newIntent, and the
        // message view must still appear.
        DiaryiumActivity diary = Robolectric.buildActivity(DiaryiumActivity.class, push).setup().get();
        waitFor(() -> diary.findViewById(R.id.message_layout) != null);
    }
}
