/*
 * Loads the privacy policy text from the settings service each time the screen resumes and shows
 * it as HTML. The user can then accept or cancel. Both requests are posted through JSONPoster with
 * this activity as the IDiaryActivity callback. The shared requestedAction field tells
 * handlingDone which reply it is handling, so it must be set before each post. Accepting stores
 * the acceptance and its time in Globals and finishes with RESULT_OK, while cancelling finishes
 * with RESULT_CANCELED and stores nothing.
 */
package lt.jalvivia.manodienynas;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.PrivacyPolicy;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.parser.PrivacyPolicyJSONParser;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;

/**
 * Class to show privacy policy text and handle user acceptance choice
 */
public class PrivacyPolicyActivity extends MyAppCompatActivity implements IDiaryActivity
{
    private TextView textView;
    private Button acceptButton;
    private Button cancelButton;
    /**
     * Set by requestText and accept just before they post; handlingDone reads it to choose between
     * showing the text and recording acceptance.
     */
    private RequestedAction requestedAction;
    /**
     * Container of both buttons; it is hidden when the server reports the policy as already
     * accepted, which leaves the screen read-only.
     */
    private LinearLayout buttons;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_policy);

        textView = (TextView) findViewById(R.id.policy_text);

        // attach event listener for accept button
        acceptButton = (Button) findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                accept();
            }
        });

        // attach event listener for cancel button
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The caller sees RESULT_CANCELED, and no acceptance is written to Globals.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        buttons = (LinearLayout) findViewById(R.id.buttons);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // update text
        requestText();
    }

    @Override
    public void handlingDone(Object body)
    {
        // Every reply is first unwrapped into the common status, message and data envelope; a null
        // result means the body could not be parsed, and it falls through to the generic error
        // message.
        SimpleResponse response = SimpleResponseJSONParser.parse(body.toString());

        if (response != null)
        {
            if (response.getStatus() == 200)
            {
                switch (requestedAction)
                {
                    case GET_TEXT:
                        PrivacyPolicy privacyPolicy = PrivacyPolicyJSONParser.parse(
                                response.getData());

                        // The policy text arrives as HTML markup and is rendered through
                        // Html.fromHtml rather than shown raw.
                        textView.setText(Html.fromHtml(privacyPolicy.getText()));

                        if (privacyPolicy.isAccepted())
                        {
                            buttons.setVisibility(View.GONE);
                        }
                        else
                        {
                            buttons.setVisibility(View.VISIBLE);
                        }

                        // The dialog is dismissed here only for GET_TEXT; the ACCEPT branch
                        // finishes the activity instead.
                        DiaryProgressDialog.dismiss();
                        break;
                    case ACCEPT:
                        Globals.getInstance().setPrivacyPolicyAccepted(true);
                        // Locale.ENGLISH keeps the stored timestamp in Western digits and a fixed
                        // form, whatever the device locale is.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                Locale.ENGLISH);

                        Globals.getInstance().setPrivacyPolicyAcceptanceDate(
                                dateFormat.format(new Date()));

                        setResult(RESULT_OK);
                        finish();
                        break;
                }
            }
            else
            {
                // A non-200 status passes the server's own message on; handlingError shows no
                // toast if that message is null.
                handlingError(response.getMessage());
            }
        }
        else
        {
            handlingError(getResources().getString(R.string.error));
        }
    }

    @Override
    public void handlingError(String error)
    {
        DiaryProgressDialog.dismiss();

        // The progress dialog is closed first in every case, but the toast appears only while the
        // inherited isVisible flag is set and a message exists.
        if (isVisible)
        {
            if (error != null)
            {
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void requestText()
    {
        requestedAction = RequestedAction.GET_TEXT;

        // The progress dialog cannot be cancelled by the user; it stays up until handlingDone or
        // handlingError dismisses it.
        DiaryProgressDialog.show(getResources().getString(R.string.progressText), this, false);

        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());

        JSONResponseHandler jsonHandler = new JSONResponseHandler(this, false);
        JSONPoster poster = new JSONPoster(jsonHandler);

        // The first argument names the remote action, and the URL template is filled with the
        // user's language code.
        poster.post(this, "get_policy_text", params, String.format(Locale.ENGLISH,
                Globals.SETTINGS_SERVICE_URL_LNG,
                Globals.getInstance().getUserLanguage()));

    }

    private void accept()
    {
        requestedAction = RequestedAction.ACCEPT;

        DiaryProgressDialog.show(getResources().getString(R.string.progressText), this, false);

        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());

        JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
        JSONPoster poster = new JSONPoster(jsonHandler);

        poster.post(this, "accept_policy", params, String.format(Locale.ENGLISH,
                Globals.SETTINGS_SERVICE_URL_LNG,
                Globals.getInstance().getUserLanguage()));
    }

    /**
     * Marks which request is pending; its value drives the branch taken in handlingDone.
     */
    private enum RequestedAction
    {
        GET_TEXT,
        ACCEPT
    }
}
