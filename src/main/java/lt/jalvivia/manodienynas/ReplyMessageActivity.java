package lt.jalvivia.manodienynas;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.Map;

import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.FileHelper;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Shows the message being answered and sends the reply into its thread. The server finds the
 * recipient from the message id.
 */
public class ReplyMessageActivity extends MailWriteActivity implements IDiaryActivity {

    private final String LOG_TAG = "REPLY_MESSAGE_ACTIVITY";
    private long messageId;
    private EditText subjectField;
    private EditText messageTextField;
    private CheckBox importance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        subjectField = (EditText) findViewById(R.id.message_subject_field);
        messageTextField = (EditText) findViewById(R.id.message_text_field);
        importance = (CheckBox) findViewById(R.id.importance);

        Bundle arg = getIntent().getExtras();
        messageId = arg.getLong("messageId", 0);
        String subject = arg.getString("messageSubject");

        StringBuilder sb = new StringBuilder();
        sb.append(getResources().getString(R.string.mail_label_sender) + ": " + arg.getString("senderName") + "\n");
        sb.append(getResources().getString(R.string.mail_date) + ": " + arg.getString("messageDate") + "\n");
        sb.append(getResources().getString(R.string.activity_send_message_theme) + ": " + subject);
        ((TextView) findViewById(R.id.original_header)).setText(sb.toString());
        ((WebView) findViewById(R.id.original_message)).loadDataWithBaseURL(Globals.SERVICE_URL,
                Globals.wrapHtmlString(arg.getString("messageText")), "text/html", "UTF-8", null);

        subjectField.setText("re: " + subject);
        setTitle(R.string.mail_action_reply);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_reply_message;
    }

    @Override
    protected FlowLayout attachmentsHolder() {
        return (FlowLayout) findViewById(R.id.attachments_holder);
    }

    @Override
    protected void send() {
        DiaryProgressDialog.show(getResources().getString(R.string.progressText), this, false);
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("message_id", String.valueOf(messageId));
        params.put("subject", subjectField.getText().toString());
        params.put("important", String.valueOf(importance.isChecked() ? 1 : 0));
        params.put("message", messageTextField.getText().toString());

        int c = 0;
        for (Map.Entry<String, FileHelper.FileInfo> entry : files.entrySet()) {
            FileHelper.FileInfo f = entry.getValue();
            String name = f.getDisplayName();
            String mime = FileHelper.getMimeType(FileHelper.getFileExt(name));
            try {
                params.put(String.format(Locale.ENGLISH, "files[%d]", c++), new BufferedInputStream(getContentResolver().openInputStream(f.getUri())), name, mime);
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        JSONPoster poster = new JSONPoster(new JSONResponseHandler(this, false));
        poster.post(this, Globals.REPLY_TO_MESSAGE_URL, params, String.format(Locale.ENGLISH, Globals.MAIL_SERVICE_URL_LNG, Globals.getInstance().getUserLanguage()));
    }

    @Override
    public void handlingDone(Object o) {
        SimpleResponse response = SimpleResponseJSONParser.parse(o.toString());
        if (response == null) {
            handlingError(getResources().getString(R.string.error));
        } else if (response.getStatus() != 200) {
            handlingError(response.getMessage());
        } else {
            DiaryProgressDialog.dismiss();
            finish();
        }
    }

    @Override
    public void handlingError(String error) {
        DiaryProgressDialog.dismiss();
        if (isVisible) {
            Toast.makeText(this, error != null ? error : getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }
}
