/*
 * Composes and sends a mail message. The recipient picker (ReceiversListActivity) returns a map of
 * ids to names, which replaces the current set and is drawn as removable chips. When the intent's
 * "fwd" extra is true, the form is prefilled from the extras: a header describing the original, a
 * "fwd: " subject and an HTML preview that can be quoted on send or pasted inline into the body.
 * send() posts the credentials, subject, importance, indexed recipient ids, attachment streams,
 * original attachment ids and body through JSONPoster. handlingDone closes the activity on status
 * 200 and otherwise routes to handlingError.
 */
package lt.jalvivia.manodienynas;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.FileHelper;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.OnMailReceiverDeleteClickListener;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;

import org.apmem.tools.layouts.FlowLayout;

public class WriteMessageActivity extends MailWriteActivity implements IDiaryActivity, View.OnClickListener {

	/**
	 * Maps each recipient id to its display name; the keys become the recipients[n] parameters,
	 * and the whole map goes to the picker as the "selected" extra.
	 */
	private HashMap<Long, String> recipients;
	private Button addRecipientButton;
	private FlowLayout recipientsLayout;
	private EditText subjectField;
	private EditText messageTextField;
	private CheckBox importance;
	private LinearLayout fwdHolder;
	private LinearLayout originalMessageHolder;
	private TextView originalMessageHeader;
	private WebView originalMessage;
	/**
	 * Raw HTML body of the forwarded message, null unless fillUpForFwd ran.
	 */
	private String originalMessageText;
	private CheckBox quote;
	private LinearLayout manageOriginalBtns;
	private Button inline;
	
	/**
	 * onActivityResult accepts picker results only when they carry this request code.
	 */
	public final static int REQ_CODE = 200;
	private final String LOG_TAG = "WRITE_MESSAGE_ACTIVITY";
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A canceled picker fails this test, so the current recipients stay as they were.
		if (requestCode == REQ_CODE && resultCode == RESULT_OK) {
			if (recipients == null) recipients = new HashMap<Long, String>();
			// The result replaces the set rather than merging with it, so a missing "selected"
			// extra or one that is not a HashMap leaves no recipients.
			recipients.clear();
			
			if (data.hasExtra("selected")) {
				Serializable o = data.getSerializableExtra("selected");
				if (o instanceof HashMap<?, ?>) {
					// Unchecked cast: the keys must be Long, because the loop unboxes each key
					// with a Long cast.
					HashMap<Long, String> recs = (HashMap<Long, String>)o;
					Iterator<?> i = recs.keySet().iterator();
					while (i.hasNext()) {
						long key = (Long)i.next();
						String s = recs.get(key);
						recipients.put(key, s);
					}
				}
			}
			
			layoutRecipients();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created here so send, layoutRecipients and chooseRecipients never meet a null map before
		// a picker result arrives.
		recipients = new HashMap<Long, String>();
		addRecipientButton = (Button)findViewById(R.id.add_recepient_button);
		addRecipientButton.setOnClickListener(this);
		
		recipientsLayout = (FlowLayout)findViewById(R.id.recepients);
		subjectField = (EditText)findViewById(R.id.message_subject_field);
		messageTextField = (EditText)findViewById(R.id.message_text_field);
		importance = (CheckBox)findViewById(R.id.importance);
		fwdHolder = (LinearLayout)findViewById(R.id.fwd_holder);
		originalMessageHolder = (LinearLayout)findViewById(R.id.original_message_holder);
		originalMessageHeader = (TextView)findViewById(R.id.original_header);
		originalMessage = (WebView)findViewById(R.id.original_message);
		quote = (CheckBox)findViewById(R.id.quote);
		manageOriginalBtns = (LinearLayout)findViewById(R.id.manage_original_btns);
		inline = (Button)findViewById(R.id.inline);
		
		Intent intent = getIntent();
		// Forward mode only; otherwise fwdHolder keeps the visibility set in the layout.
		if (intent.getBooleanExtra("fwd", false)) {
			fillUpForFwd(intent.getExtras());
			fwdHolder.setVisibility(View.VISIBLE);
		}
		setAdHolder((LinearLayout)findViewById(R.id.ad_holder));
	}
	
	/**
	 * Reads messageSubject, messageDate, senderName, recipients and messageText from the extras; a
	 * missing string becomes the text "null" in the concatenations below.
	 */
	private void fillUpForFwd(Bundle arg) {
		String subject = arg.getString("messageSubject");
		
		// The leading blank lines and rule separate the header from whatever body text it is later
		// appended to.
		StringBuffer sb = new StringBuffer("\n\n-------------------\n");
		sb.append(getResources().getString(R.string.original_message_info) + "\n");
		sb.append(getResources().getString(R.string.activity_send_message_theme) + ": ");
		sb.append(subject + "\n");
		sb.append(getResources().getString(R.string.mail_date) + ": ");
		sb.append(arg.getString("messageDate") + "\n");
		sb.append(getResources().getString(R.string.mail_label_sender) + ": ");
		sb.append(arg.getString("senderName") + "\n");
		sb.append(getResources().getString(R.string.activity_send_message_receiver) + ": ");
		sb.append(arg.getString("recipients") + "\n");
		originalMessageHeader.setText(sb.toString());
		
		// Kept as HTML: rendered in the WebView, converted to styled text for inline insertion,
		// and appended unconverted when quoted on send.
		originalMessageText = arg.getString("messageText");
		
		// Only shows or hides the preview; send reads quote.isChecked() directly to decide whether
		// to append the original.
		quote.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					originalMessageHolder.setVisibility(View.VISIBLE);
				} else {
					originalMessageHolder.setVisibility(View.GONE);
				}
			}
		});
		
		inline.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// p is the length of the user's text before the append; restoring the selection to
				// p keeps the cursor at the end of the user's own text, ahead of the pasted
				// original.
				int p = messageTextField.getText().length();
				messageTextField.append("\n\n" + originalMessageHeader.getText().toString() + "\n" + Html.fromHtml(originalMessageText));
				messageTextField.setSelection(p);
				// The original is in the body now, so send does not quote it a second time.
				quote.setChecked(false);
				originalMessageHolder.setVisibility(View.GONE);
				// Hiding the buttons lets the inline insert happen at most once.
				manageOriginalBtns.setVisibility(View.GONE);
			}
		});
		
		subjectField.setText("fwd: " + subject);
		
		// Scales images to the view width; the service URL as base lets relative image and link
		// paths in the original resolve.
		String htmlString = "<html><head><style>img {max-width: 100%; width:auto; height: auto;} body {background-color: #fff; padding: 10px;}</style></head><body >" + originalMessageText + "</body></html>";
		originalMessage.loadDataWithBaseURL(Globals.SERVICE_URL, htmlString, "text/html", "UTF-8", null);
	}
	
	/**
	 * A null parse gives the generic error, a status other than 200 shows the server's message,
	 * and 200 closes the activity.
	 */
	public void handlingDone(Object o) {
		SimpleResponse response = SimpleResponseJSONParser.parse(o.toString());
		
		if (response == null) {
			handlingError(getResources().getString(R.string.error));
		} 
		else if (response.getStatus() != 200) {
			handlingError(response.getMessage());
		} else {
			finish();
		}
	}
	
	/**
	 * Always dismisses the progress dialog; the toast appears only while the activity is visible,
	 * with generic text when error is null.
	 */
	public void handlingError(String error) {
		DiaryProgressDialog.dismiss();
		if (isVisible) {
			Toast.makeText(this, error != null ? error : getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_write_message;
	}

	@Override
	public void onClick(View v) {
		// Only the add-recipient button is handled here; clicks from any other view are ignored.
		switch (v.getId()) {
			case R.id.add_recepient_button:
				chooseRecipients();
				break;
			default:
				break;
		}
	}

	/**
	 * The current map is passed as preselected; the choice comes back in onActivityResult under
	 * REQ_CODE.
	 */
	private void chooseRecipients() {
		Intent intent = new Intent(this, ReceiversListActivity.class);
		intent.putExtra("selected", recipients);
		intent.putExtra("shouldShowCreateGroupButton", true);
		startActivityForResult(intent, REQ_CODE);
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Rebuilds every chip from the map; a chip's delete removes its id from the map and only that
	 * view, with no full rebuild.
	 */
	private void layoutRecipients() {
		recipientsLayout.removeAllViews();
		Iterator<Long> i = recipients.keySet().iterator();
		while (i.hasNext()) {
			final Long key = i.next();
			final RecipientLayout l = new RecipientLayout(WriteMessageActivity.this);
			l.setRecipient(recipients.get(key), key);
			l.setOnMailReceiverDeleteClickListener(new OnMailReceiverDeleteClickListener() {

				@Override
				public void onMailReceiverDeleteClick(Long id) {
					recipients.remove(id);
					recipientsLayout.removeView(l);
				}
				
			});
			recipientsLayout.addView(l);
		}
	}
	
	protected void send() {
		// With no recipients the picker opens instead of sending; no other field is checked.
		if (recipients.size() == 0) {
			chooseRecipients();
		} else {
			DiaryProgressDialog.show(getResources().getString(R.string.progressText), this, false);
			RequestParams params = new RequestParams();
			
			params.put("username", Globals.getInstance().login());
			params.put("password", Globals.getInstance().password());
			params.put("subject", subjectField.getText().toString());
			params.put("important", String.valueOf(importance.isChecked() ? 1 : 0));
			
			// Indices start at 0 in HashMap iteration order, so ids 5 and 9 become recipients[0]
			// and recipients[1] in either order.
			int c = 0;
			for (Long id : recipients.keySet()) {
				params.put(String.format("recipients[%d]", c++), String.valueOf(id));
			}
			
			StringBuffer sb = new StringBuffer();
			sb.append(messageTextField.getText().toString());
			
			// When quoting, the header text (which begins with its own blank lines) and then the
			// raw HTML original follow the user's text.
			if (quote.isChecked() && originalMessageHeader.getText() != null) {
				sb.append("\n\n" + originalMessageHeader.getText());
			}
			
			if (quote.isChecked() && originalMessageText != null) {
				sb.append(originalMessageText);
			}
			
			// Each attachment is opened as a content-resolver stream and sent as files[c] with its
			// display name and a MIME type derived from the name's extension.
			Iterator<Map.Entry<String, FileHelper.FileInfo>> i = files.entrySet().iterator();
			c = 0;
			while (i.hasNext()) {
				Map.Entry<String, FileHelper.FileInfo> entry = i.next();
				
				FileHelper.FileInfo f = entry.getValue();
				String name = f.getDisplayName();
				String mime = FileHelper.getMimeType(FileHelper.getFileExt(name));
				
				try {
					params.put(String.format("files[%d]", c++), new BufferedInputStream(getContentResolver().openInputStream(f.getUri())), name, mime);
				} catch (FileNotFoundException e) {
					Log.e(LOG_TAG, e.getMessage());
					// Not sent without the attachment: the user is told and can remove it.
					handlingError(getResources().getString(R.string.error));
					// Stops before any request is made; handlingError has already dismissed the
					// progress dialog.
					return;
				}
			}
			
			c = 0;
			for (long id : originalAttachments) {
				params.put(String.format("original_attachments[%d]", c++), String.valueOf(id));
			}
			
			// Added last because the body is only complete once the quote has been appended.
			params.put("message", sb.toString());
			
			JSONResponseHandler jsonHandler = new JSONResponseHandler(this, false);
			
			JSONPoster poster = new JSONPoster(jsonHandler);
			// Locale.ENGLISH keeps number formatting in the URL fixed whatever the device locale.
			poster.post(this, "send_message", params, String.format(Locale.ENGLISH, Globals.MAIL_SERVICE_URL_LNG, Globals.getInstance().getUserLanguage()));
		}
	}

	@Override
	protected FlowLayout attachmentsHolder() {
		return (FlowLayout)findViewById(R.id.attachments_holder);
	}
}
