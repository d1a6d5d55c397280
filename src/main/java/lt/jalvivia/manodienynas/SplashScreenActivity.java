package lt.jalvivia.manodienynas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's start. Hands on to LoginActivity with the extras it was given (the language switch
 * relaunches the app with "email" and "password"). It is no MyAppCompatActivity, whose onResume
 * would send a screen with no session back here.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent login = new Intent(this, LoginActivity.class);
        if (getIntent().getExtras() != null) {
            login.putExtras(getIntent().getExtras());
        }
        startActivity(login);
        finish();
    }
}
