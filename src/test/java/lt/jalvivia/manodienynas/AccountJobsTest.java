/*
 * Robolectric tests that drive the login, forgotten-password, privacy-policy, drawer
 * account-switch, user-type and logout flows against the service whose state server.state()
 * exposes. Each test starts from launch() or login() and moves from screen to screen with next().
 * It then asserts on views, toasts, started activities, Globals and the server's user records,
 * which it reads and edits through user(). The private helpers find rows in the drawer's
 * RecyclerView, forcing a measure and layout until the wanted row is bound, and they flatten the
 * remarks list into text that assertions can search.
 */
package lt.jalvivia.manodienynas;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import diaryservice.DiaryState;
import lt.jalvivia.manodienynas.fragments.DiaryiumNavigationDrawerFragment;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.LanguageSelector;
import lt.jalvivia.manodienynas.utils.UserType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs: language, forgotten password, privacy policy, account and user-type switch, logout. */
public class AccountJobsTest extends ServiceTestBase {

    /** Each test is a fresh start of the app, so the drawer's process-wide caches start empty. */
    @Test
    public void languageChosenOnLoginRestartsTheAppInIt() {
        // The credentials are typed before any flag is tapped because they must survive the
        // restart that the language change causes.
        LoginActivity login = launch();
        ((EditText) login.findViewById(R.id.edtEmail)).setText("ona@example.com");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("Mother2026");
        LanguageSelector flags = (LanguageSelector) login.findViewById(R.id.language_selector);
        // Tapping the lt flag must start no activity; only the switch to ru below restarts the
        // app.
        flags.findViewWithTag("lt").performClick();
        assertNull(shadowOf(getApplication()).peekNextStartedActivity());
        flags.findViewWithTag("ru").performClick();

        // The restart goes through the splash screen and then on to a new login screen.
        next(SplashScreenActivity.class);
        LoginActivity again = next(LoginActivity.class);
        assertEquals("ona@example.com", text(again, R.id.edtEmail));
        assertEquals("Mother2026", text(again, R.id.edtPassword));
        // Checking the button and checkbox labels against the Russian strings proves that the new
        // screen was built in the chosen language.
        assertEquals("Войти", text(again, R.id.btnLogin));
        assertEquals("Запомнить меня", text(again, R.id.checkBox1));
        assertEquals("ru", Globals.getInstance().getUserLanguage());

        // A login with a wrong password checks that the error toast uses the new language as well.
        typeLogin(again, "petras@example.com", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Не удаётся подключиться к серверу. Проверьте данные для входа и соединение.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgottenPasswordIsResetAndRefillsTheLogin() {
        LoginActivity login = launch();
        login.findViewById(R.id.forgot_password).performClick();
        ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);
        EditText email = (EditText) forgot.findViewById(R.id.email);
        email.setText("petras@");
        // An incomplete address keeps the send button disabled.
        assertFalse(forgot.findViewById(R.id.send_btn).isEnabled());
        email.setText("petras@example.com");
        forgot.findViewById(R.id.send_btn).performClick();

        // The screen finishes only once the service has accepted the reset.
        waitFor(forgot::isFinishing);
        // The server recorded exactly one reset request, for the typed address.
        assertEquals("[petras@example.com]", server.state().passwordResets.toString());
        // The forgotten-password screen's result is handed to the login screen by hand, through
        // the shadow, so that the login can react to it.
        shadowOf(login).receiveResult(forgot.getIntent(), shadowOf(forgot).getResultCode(),
                shadowOf(forgot).getResultIntent());
        // The login screen refills its email field with the reset address, and its toast mentions
        // that address.
        assertEquals("petras@example.com", text(login, R.id.edtEmail));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("petras@example.com"));
    }

    @Test
    public void passwordResetWithoutConnectionShowsTheConnectError() throws Exception {
        LoginActivity login = launch();
        login.findViewById(R.id.forgot_password).performClick();
        ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);
        ((EditText) forgot.findViewById(R.id.email)).setText("petras@example.com");
        // The send is tapped inside withoutService, so the toast must be the connect error taken
        // from Globals' error table.
        withoutService(() -> {
            forgot.findViewById(R.id.send_btn).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        });
        assertEquals(Globals.getInstance().Errors().get("errMessageConnect"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFromForgottenPasswordDoesNotLogInAgain() {
        // Stored remember-me credentials with a wrong password make the app try an automatic
        // login, which fails with a toast.
        getApplication().getSharedPreferences(LoginActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(LoginActivity.PREFS_USERNAME, "petras@example.com")
                .putString(LoginActivity.PREFS_PASSWORD, "wrong").putBoolean(LoginActivity.PREFS_CHECK, true).commit();
        // The splash screen starts the login screen; the login is built from that intent into a
        // controller so that its lifecycle can be driven below.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitFor(() -> shadowOf(getApplication()).peekNextStartedActivity() != null);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(getApplication()).getNextStartedActivity()).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        login.get().findViewById(R.id.forgot_password).performClick();
        next(ForgotPasswordActivity.class);
        // Stopping and then restarting the login screen after the forgotten-password screen opens
        // must not start another login: the progress-dialog flag stays false.
        login.pause().stop();
        login.restart().start().resume();
        assertFalse(DiaryProgressDialog.isInTransaction);
    }

    @Test
    public void privacyPolicyIsAcceptedAtLoginAndShownFromSettings() {
        LoginActivity login = launch();
        // This account has no accepted policy, so the login leads to the policy screen instead of
        // the diary.
        typeLogin(login, "ona@example.com", "Mother2026");
        PrivacyPolicyActivity policy = next(PrivacyPolicyActivity.class);
        // The policy text arrives asynchronously, so the test waits for a phrase from it.
        waitFor(() -> text(policy, R.id.policy_text).contains("never sell"));
        policy.findViewById(R.id.accept_button).performClick();
        waitFor(policy::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(policy).getResultCode());
        // Accepting stores a value on the server user, which the settings screen shows later.
        String accepted = user("ona@example.com").policyAccepted;
        assertNotNull(accepted);

        // The OK result goes back to the login by hand; a second login then reaches the diary.
        shadowOf(login).receiveResult(policy.getIntent(), Activity.RESULT_OK, null);
        typeLogin(login, "ona@example.com", "Mother2026");
        DiaryiumActivity diary = next(DiaryiumActivity.class);
        tapMenu(diary, "menu_settings");
        // The settings row shows the stored acceptance through Globals.makeDateShort in the
        // current language, the same formatting the test applies here.
        assertEquals(Globals.makeDateShort(accepted, true, Globals.getInstance().getUserLanguage()),
                text(diary, R.id.acceptance_date));
        diary.findViewById(R.id.privacy_policy_holder).performClick();
        PrivacyPolicyActivity again = next(PrivacyPolicyActivity.class);
        waitFor(() -> text(again, R.id.policy_text).contains("never sell"));
        // When the policy screen is opened from settings it hides its accept and decline buttons.
        assertEquals(View.GONE, again.findViewById(R.id.buttons).getVisibility());
    }

    @Test
    public void parentSwitchesTheActiveChildFromTheDrawerHeader() {
        DiaryiumActivity diary = login("petras@example.com", "Parent2026");
        tapMenu(diary, "title_activity_remarks");
        // The first child's remarks mention Lithuanian; after the switch they must show Physics
        // and no longer show Lithuanian.
        waitFor(() -> remarks(diary).contains("Lithuanian"));

        tapAccount(diary, "Greta Petraitytė");
        waitFor(() -> remarks(diary).contains("Physics"));
        assertFalse(remarks(diary).contains("Lithuanian"));
        // Globals' active child becomes id 401, and the drawer header shows the picked child's
        // label.
        assertEquals(401, Globals.getInstance().ActiveChild().getId());
        assertEquals("Greta Petraitytė", headerLabel(diary));
    }

    @Test
    public void teacherSwitchesSchoolAndCheckInFollowsTheNfcSchool() {
        DiaryiumActivity diary = login("rasa@example.com", "Teacher2026");
        DiaryiumNavigationDrawerFragment drawer = diary.getNavigationDrawerFragment();
        // In the first school the drawer has no check-in entry; switching to the second school
        // adds it, so the entry follows the active school.
        tapAccount(diary, "Vilnius Sunrise School");
        assertEquals(10, Globals.getInstance().getActiveSchool().getId());
        assertEquals("Vilnius Sunrise School", headerLabel(diary));
        assertNull(drawer.getItemByTitle("activity_checkin"));

        tapAccount(diary, "Kaunas Riverside Gymnasium");
        assertEquals(20, Globals.getInstance().getActiveSchool().getId());
        assertNotNull(drawer.getItemByTitle("activity_checkin"));
    }

    @Test
    public void userTypeIsSwitchedFromParentToTeacher() {
        // With role 4 added, the login below shows the user-type dialog, where parent is picked
        // first and teacher on the second login.
        user("petras@example.com").roles.add(4);
        LoginActivity login = launch();
        typeLogin(login, "petras@example.com", "Parent2026");
        pickUserType(login, R.string.parent_type_label);
        DiaryiumActivity diary = next(DiaryiumActivity.class);
        assertEquals(UserType.PARENT, Globals.getInstance().getUserType());

        // The user_type menu entry returns to the login screen so that another type can be picked.
        tapMenu(diary, "user_type");
        LoginActivity again = next(LoginActivity.class);
        typeLogin(again, "petras@example.com", "Parent2026");
        pickUserType(again, R.string.teacher_type_label);
        DiaryiumActivity teacher = next(DiaryiumActivity.class);
        assertEquals(UserType.TEACHER, Globals.getInstance().getUserType());
        DiaryiumNavigationDrawerFragment drawer = teacher.getNavigationDrawerFragment();
        // As a teacher the drawer has no remarks entry but still has logout, and its header shows
        // the active school's label.
        assertNull(drawer.getItemByTitle("title_activity_remarks"));
        assertNotNull(drawer.getItemByTitle("logoutbutton"));
        assertEquals(Globals.getInstance().getActiveSchool().getAccountLabel(), headerLabel(teacher));
    }

    @Test
    public void logoutKeepsTheEmailAndDoesNotLogInAgain() {
        LoginActivity login = launch();
        ((CheckBox) login.findViewById(R.id.checkBox1)).setChecked(true);
        typeLogin(login, "petras@example.com", "Parent2026");
        DiaryiumActivity diary = next(DiaryiumActivity.class);

        tapMenu(diary, "logoutbutton");
        LoginActivity again = next(LoginActivity.class);
        assertEquals("petras@example.com", text(again, R.id.edtEmail));
        assertEquals("", text(again, R.id.edtPassword));
        // waitFor with an always-true condition is called for its side effects between steps;
        // after it, no activity may have been started, so the kept email does not trigger an
        // automatic login.
        waitFor(() -> true);
        assertNull(shadowOf(getApplication()).peekNextStartedActivity());
        assertFalse(Globals.getInstance().isLoggedIn());
    }

    @Test
    public void nextAccountAfterALogoutGetsItsOwnAccountList() {
        // The second account gets the first account's acceptance value so that its login skips the
        // policy screen.
        user("ona@example.com").policyAccepted = user("petras@example.com").policyAccepted;
        DiaryiumActivity diary = login("petras@example.com", "Parent2026");
        tapMenu(diary, "logoutbutton");
        typeLogin(next(LoginActivity.class), "ona@example.com", "Mother2026");
        DiaryiumActivity ona = next(DiaryiumActivity.class);

        // Tapping the header shows the account list; it must hold two items, and row 1 must carry
        // the new account's own label, not one left over from the previous user.
        tapRow(ona, 0);
        RecyclerView list = (RecyclerView) ona.findViewById(R.id.drawer_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Jonas Petraitis", ((TextView) row(ona, 1).findViewById(R.id.label)).getText().toString());
    }

    @Test
    public void unconfirmedEmailIsConfirmedFromTheLoginPrompt() {
        // An unconfirmed email makes the login show a confirmation prompt in a dialog fragment.
        user("ona@example.com").emailConfirmed = false;
        LoginActivity login = launch();
        typeLogin(login, "ona@example.com", "Mother2026");
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("CONFIRM_EMAIL_PROMPT") != null);
        View prompt = ((DialogFragment) login.getSupportFragmentManager()
                .findFragmentByTag("CONFIRM_EMAIL_PROMPT")).getView();
        EditText field = (EditText) prompt.findViewById(R.id.prompt_string);
        // A partial address keeps the confirm button disabled; the full address enables it, and
        // the click confirms the email on the server.
        field.setText("on");
        assertFalse(prompt.findViewById(R.id.positive).isEnabled());
        field.setText("ona@example.com");
        prompt.findViewById(R.id.positive).performClick();
        waitFor(() -> user("ona@example.com").emailConfirmed);
    }

    // ---------------------------------------------------------------- helpers

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static DiaryState.User user(String email) {
        // Looks up the service's user record by email; tests change its fields to set up their
        // cases.
        return server.state().userByEmail(email);
    }

    /** Taps a radio button of the login's user-type dialog. */
    private static void pickUserType(LoginActivity login, int label) {
        // Waits for the dialog fragment to exist, then clicks every radio button whose text equals
        // the label's string; if none matches, nothing is clicked.
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("userTypeDialog") != null);
        View dialog = ((DialogFragment) login.getSupportFragmentManager()
                .findFragmentByTag("userTypeDialog")).getView();
        RadioGroup items = (RadioGroup) dialog.findViewById(R.id.items);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView b = (TextView) items.getChildAt(i);
            if (b.getText().toString().equals(login.getString(label))) b.performClick();
        }
    }

    /** The texts of the rows the remarks list shows. */
    private static String remarks(DiaryiumActivity diary) {
        ListView list = (ListView) diary.findViewById(android.R.id.list);
        StringBuilder s = new StringBuilder();
        // list is null while no remarks fragment is shown, which gives an empty string; each row's
        // view is built fresh from the adapter, so rows that are off screen count too.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) texts(list.getAdapter().getView(i, null, list), s);
        return s.toString();
    }

    private static void texts(View v, StringBuilder s) {
        // A depth-first walk that appends each TextView's text followed by '|', so callers can
        // search all of a row's texts with contains.
        if (v instanceof TextView) s.append(((TextView) v).getText()).append('|');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            texts(((ViewGroup) v).getChildAt(i), s);
    }

    /** Opens the drawer, taps its header, picks the account with this label and closes the drawer. */
    private static void tapAccount(DiaryiumActivity diary, String label) {
        DrawerLayout drawer = (DrawerLayout) diary.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        RecyclerView list = (RecyclerView) diary.findViewById(R.id.drawer_recycler_view);
        // The header is tapped only when position 1 does not already have view type 2.
        if (list.getAdapter().getItemViewType(1) != 2) tapRow(diary, 0); // the header shows the accounts
        // The search has no upper bound: an absent label is not reported by this loop itself and
        // ends only when row() fails.
        for (int i = 1; ; i++) {
            if (label.equals(((TextView) row(diary, i).findViewById(R.id.label)).getText().toString())) {
                tapRow(diary, i);
                break;
            }
        }
        // The drawer opens and closes without animation, so its state changes at once.
        drawer.closeDrawer(GravityCompat.START, false);
        waitFor(() -> true);
    }

    /** Taps a row of the drawer's list (0 is the account header). */
    private static void tapRow(DiaryiumActivity diary, int position) {
        row(diary, position).performClick();
        waitFor(() -> true);
    }

    private static View row(DiaryiumActivity diary, int position) {
        RecyclerView list = (RecyclerView) diary.findViewById(R.id.drawer_recycler_view);
        // After the scroll, every check forces an exact measure and layout at the list's current
        // size, then tests whether the position has a bound view holder.
        list.scrollToPosition(position);
        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tapMenu(DiaryiumActivity diary, String title) {
        // One is added to the menu position because row 0 of the drawer list is the account
        // header.
        tapRow(diary, diary.getNavigationDrawerFragment().getPositionByTitle(title) + 1);
    }

    private static String headerLabel(DiaryiumActivity diary) {
        // Row 0's child_label holds the active child's or school's label.
        return ((TextView) row(diary, 0).findViewById(R.id.child_label)).getText().toString();
    }
}
