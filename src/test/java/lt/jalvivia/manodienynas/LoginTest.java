/*
 * Logs in as each user type through the service test base and checks what Globals holds
 * afterwards: the user type, the active child for a parent, and the active school for a teacher.
 * The failure cases read the toast. A wrong password and an empty email give the same login error,
 * and no connection gives the connect-error text from the Globals error table.
 */
package lt.jalvivia.manodienynas;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.UserType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.RuntimeEnvironment.getApplication;

public class LoginTest extends ServiceTestBase {

    @Test
    public void parentReachesTheDiaryWithTheFirstChildActive() {
        login("petras@example.com", "Parent2026");
        assertEquals(UserType.PARENT, Globals.getInstance().getUserType());
        // For a parent, login must leave an active child set: the one with id 301.
        assertEquals(301, Globals.getInstance().ActiveChild().getId());
    }

    @Test
    public void childReachesTheDiary() {
        login("jonas@example.com", "Pupil2026");
        assertEquals(UserType.CHILD, Globals.getInstance().getUserType());
    }

    @Test
    public void teacherReachesTheDiaryOnceWithNoError() {
        login("rasa@example.com", "Teacher2026");
        assertEquals(UserType.TEACHER, Globals.getInstance().getUserType());
        assertTrue(Globals.getInstance().getActiveSchool() != null);
        // Called with a condition that already holds, so any work it runs has one more chance to
        // start an activity or show a toast before the checks below.
        waitFor(() -> true);
        assertNull(shadowOf(getApplication()).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordAndEmptyEmailGetTheLoginError() {
        LoginActivity screen = launch();
        typeLogin(screen, "petras@example.com", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String error = ShadowToast.getTextOfLatestToast();
        // Clears the first toast so the next wait sees only the toast from the second attempt.
        ShadowToast.reset();
        typeLogin(screen, "", "Parent2026");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Both failures must show the same text, and neither may start an activity.
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(getApplication()).getNextStartedActivity());
    }

    @Test
    public void noConnectionGetsTheConnectError() throws Exception {
        LoginActivity screen = launch();
        // The attempt runs while the service is unreachable, so the toast must carry the connect
        // error rather than the login error.
        withoutService(() -> {
            typeLogin(screen, "petras@example.com", "Parent2026");
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        });
        assertEquals(Globals.getInstance().Errors().get("errMessageConnect"), ShadowToast.getTextOfLatestToast());
    }
}
