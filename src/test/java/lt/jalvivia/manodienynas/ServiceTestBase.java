package lt.jalvivia.manodienynas;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.IOException;
import java.util.concurrent.Callable;

import diaryservice.DiaryServer;
import lt.jalvivia.manodienynas.utils.AccountsListBuilder;
import lt.jalvivia.manodienynas.utils.MainMenuBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the replacement service (stubs/server), started once in
 * this JVM and seeded anew before each test. Globals reads the service address from the
 * diary.service.url property when the app's classes are first loaded, maybe by another test class:
 * the build reserves a free port (diary.port) and sets both properties before any test runs. The JDK's own TLS
 * serves and trusts the server's localhost certificate (Conscrypt stays out).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class ServiceTestBase {
    protected static DiaryServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        if (server == null) {
            server = DiaryServer.start(Integer.getInteger("diary.port", 0));
            System.setProperty("diary.service.url", server.url());
        }
    }

    /** Each test is a fresh start: the service's seed, and no menu or account list kept in the app's statics. */
    @Before
    public void reseed() throws Exception {
        server.reset();
        MainMenuBuilder.reset();
        AccountsListBuilder.reset();
    }

    /** Lets the main looper run (loopj and AsyncTask answer on it) until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app to start an activity of this class, and starts it as the system would. */
    protected static <T extends Activity> T next(Class<T> type) {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The text of a TextView below this view. */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The app's start: the launcher hands on to the login screen. */
    protected static LoginActivity launch() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return next(LoginActivity.class);
    }

    /** Types the e-mail and password into the login screen and taps Log in. */
    protected static void typeLogin(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        View button = login.findViewById(R.id.btnLogin);
        assertNotNull(button);
        button.performClick();
    }

    /** Stops the service for the given steps, then starts it again at the same address. */
    protected static void withoutService(Runnable steps) throws Exception {
        server.stop();
        try {
            steps.run();
        } finally {
            server = DiaryServer.start(Integer.getInteger("diary.port", 0));
        }
    }

    /** From the app's start to the diary screen of this account. */
    protected static DiaryiumActivity login(String email, String password) {
        typeLogin(launch(), email, password);
        return next(DiaryiumActivity.class);
    }
}
