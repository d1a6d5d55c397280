/*
 * Lets a user ask for a password reset by email. The send button is enabled only while the field
 * matches Android's email pattern. A click shows a progress dialog and posts the address as
 * "reset_password" to the login service URL with the language "lt". handlingDone parses a
 * SimpleResponse: on status 200 it returns the address to the caller with RESULT_OK and finishes,
 * and any server message is shown as a notification.
 */
package lt.jalvivia.manodienynas;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;

import java.util.Locale;

import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;
import lt.jalvivia.manodienynas.utils.Globals;

public class ForgotPasswordActivity extends AppCompatActivity implements IDiaryActivity {
    private EditText mEmail;
    private final String LOG_TAG = "FORGOT_PASSWORD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);


        final Button send = (Button) findViewById(R.id.send_btn);
        mEmail = (EditText) findViewById(R.id.email);
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checked after every edit, so the button follows the text. The whole text must
                // match the pattern, not just part of it.
                final boolean isValidEmail = Patterns.EMAIL_ADDRESS.matcher(s).matches();
                send.setEnabled(isValidEmail);
            }
        });
        String mail = getIntent().getStringExtra("email");
        // Set after the watcher is attached, so a prefilled address also updates the button state.
        if (mail != null)
            mEmail.setText(mail);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiaryProgressDialog.show(getResources().getString(R.string.progressText), ForgotPasswordActivity.this);
                RequestParams requestParams = new RequestParams();
                requestParams.put("email", mEmail.getText().toString());
                JSONResponseHandler jsonResponseHandler = new JSONResponseHandler(ForgotPasswordActivity.this, true);
                JSONPoster jsonPoster = new JSONPoster(jsonResponseHandler);
                // The language slot of LOGIN_SERVICE_URL_LNG is filled with "lt". Locale.ENGLISH
                // keeps the formatting independent of the device locale.
                jsonPoster.post(ForgotPasswordActivity.this, "reset_password", requestParams, String.format(Locale.ENGLISH, Globals.LOGIN_SERVICE_URL_LNG, "lt"));
            }
        });
    }

    @Override
    public void handlingDone(Object o) {
        SimpleResponse response = SimpleResponseJSONParser.parse(o.toString());
        // A reply that cannot be parsed is reported with the generic error string.
        if (response == null) {
            handlingError(getString(R.string.error));
            return;
        }

        // Only status 200 closes the screen. The returned intent carries the address under
        // "email", the same key read for the prefill. A server message is shown for any status,
        // success included.
        if (response.getStatus() == 200) {
            Intent it = new Intent();
            it.putExtra("email", mEmail.getText().toString());
            setResult(RESULT_OK, it);
            finish();
        }

        if (response.getMessage() != null)
            Notification.show(this, response.getMessage());

    }

    @Override
    public void handlingError(String error) {
        // A null error shows nothing.
        if (error != null)
            Notification.show(this, error);
    }
}
