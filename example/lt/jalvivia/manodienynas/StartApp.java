package lt.jalvivia.manodienynas;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import diaryservice.DiaryServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start (README): starts the replacement service and the app's launcher under
 * Robolectric, logs in with -Demail and -Dpassword and prints the screen the app reaches.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "h1600dp") // tall enough for every drawer entry
public class StartApp {

    private static DiaryServer server;

    /** Before the app is created: Globals reads the service address when it is first loaded. */
    @BeforeClass
    public static void startService() throws Exception {
        server = DiaryServer.start(Integer.getInteger("diary.port", 0));
        System.setProperty("diary.service.url", server.url());
    }

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        screen = follow(screen);
        ((EditText) screen.findViewById(R.id.edtEmail)).setText(System.getProperty("email", ""));
        ((EditText) screen.findViewById(R.id.edtPassword)).setText(System.getProperty("password", ""));
        screen.findViewById(R.id.btnLogin).performClick();
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        screen = follow(screen);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("\n== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        View drawer = screen.findViewById(R.id.navigation_drawer);
        if (drawer != null) {
            System.out.println("-- drawer");
            print(((ViewGroup) drawer).getChildAt(0)); // a closed drawer itself is invisible
            System.out.println("-- content");
            print(screen.findViewById(R.id.fragment_container));
        } else {
            print(screen.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("-- message: " + ShadowToast.getTextOfLatestToast());
        }
        server.stop();
    }

    /** Starts the activities the app asked for, as the system would, and returns the last one. */
    private static Activity follow(Activity screen) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return screen;
    }

    private static void print(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
