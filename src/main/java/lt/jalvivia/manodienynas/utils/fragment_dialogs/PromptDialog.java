/*
 * Dialog fragment that shows a message, a text field with a hint and two buttons, and reports the
 * outcome to a PromptDialogListener. newInstance puts the captions, message and hint into the
 * fragment arguments, and onCreate reads them back, using the app's OK and Cancel strings for
 * missing captions. onCreateView inflates prompt_dialog. It asks the listener, once at creation
 * and again on every text change, whether the positive button must be disabled. Callers read the
 * typed text through getInputFeild, which is only filled once the view exists.
 */
package lt.jalvivia.manodienynas.utils.fragment_dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.PromptDialogListener;

public class PromptDialog extends DialogFragment {

	private String positiveButtonTitle;
	private String negativeButtonTitle;
	private String message;
	private String hint;
	/**
	 * Assigned in onCreateView, so it is null before the view is created; the listener reads it
	 * through getInputFeild.
	 */
	private EditText inputField;
	private PromptDialogListener promptDialogListener = null;

	public static PromptDialog newInstance(String positiveButtonTitle,
			String negativeButtonTitle, String message, String hint) {
		PromptDialog f = new PromptDialog();
		Bundle args = new Bundle();
		// Null captions are not stored, which lets onCreate keep the default captions.
		if (positiveButtonTitle != null) {
			args.putString("positiveBtnTitle", positiveButtonTitle);
		}
		if (negativeButtonTitle != null) {
			args.putString("negativeBtnTitle", negativeButtonTitle);
		}
		args.putString("message", message);
		args.putString("hint", hint);

		f.setArguments(args);
		return f;
	}

	public static PromptDialog newInstance(String message, String hint) {
		PromptDialog f = new PromptDialog();
		Bundle args = new Bundle();
		args.putString("message", message);
		args.putString("hint", hint);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);

		Bundle args = getArguments();
		String positiveTitle = getResources().getString(R.string.btn_ok);
		String negativeTitle = getResources().getString(R.string.btn_cancel);
		if (args.containsKey("positiveBtnTitle")) {
			positiveTitle = args.getString("positiveBtnTitle");
		}
		if (args.containsKey("negativeBtnTitle")) {
			negativeTitle = args.getString("negativeBtnTitle");
		}
		positiveButtonTitle = positiveTitle;
		negativeButtonTitle = negativeTitle;
		message = getArguments().getString("message");
		hint = getArguments().getString("hint");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.prompt_dialog, container, false);
		final Button positive = (Button) v.findViewById(R.id.positive);
		Button negative = (Button) v.findViewById(R.id.negative);
		TextView message = (TextView) v.findViewById(R.id.message);
		inputField = (EditText) v.findViewById(R.id.prompt_string);
		positive.setText(positiveButtonTitle);

		// With no listener the positive button starts disabled; a listener attached later is only
		// consulted at the next text change.
		positive.setEnabled((this.promptDialogListener != null)
				&& !this.promptDialogListener.isPositiveButtonDisabled(this));

		negative.setText(negativeButtonTitle);
		message.setText(this.message);
		inputField.setHint(hint);
		inputField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Re-evaluated on every edit, after the new characters have replaced the old ones,
				// so the listener sees the field's current content when it decides.
				positive.setEnabled((promptDialogListener != null)
						&& !promptDialogListener
								.isPositiveButtonDisabled(PromptDialog.this));
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				// Not being used
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Not being used
			}
		});

		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Neither button dismisses the dialog; the listener receives this fragment and
				// decides what to do.
				if (promptDialogListener != null) {
					promptDialogListener.onPositiveClick(PromptDialog.this);
				}
			}
		});
		negative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (promptDialogListener != null) {
					promptDialogListener.onNegativeClick(PromptDialog.this);
				}
			}
		});
		return v;
	}

	public void setPromptDialogListener(
			PromptDialogListener promptDialogListener) {
		this.promptDialogListener = promptDialogListener;
	}

	public EditText getInputFeild() {
		return inputField;
	}
}
