/*
 * Confirmation dialog fragment with a message and two buttons, whose captions travel in the
 * fragment arguments. A newInstance factory packs the message and any non-null captions into a
 * Bundle. onCreate unpacks them, using the app's OK and Cancel strings for absent captions, and
 * onCreateView puts the values on the inflated confirm_dialog layout. Button clicks go to the
 * OnConfirmDialogClick set through setOnConfirmDialogClick, together with this fragment, and the
 * dialog does not dismiss itself. The listener and dialogTag are plain fields, not arguments, so
 * they must be set on each instance.
 */
package lt.jalvivia.manodienynas.utils.fragment_dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.OnConfirmDialogClick;

public class ConfirmDialog extends DialogFragment {

	private String positiveButtonTitle;
	private String negativeButtonTitle;
	private String message;
	/**
	 * Free label the caller can attach and read back, kept only in memory; nothing in this class
	 * reads it.
	 */
	private String dialogTag;
	/**
	 * Stays null until a caller sets it; both button handlers check for null and then do nothing.
	 */
	private OnConfirmDialogClick onConfirmDialogClick = null;
	
	/**
	 * @return the dialogTag
	 */
	public String getDialogTag() {
		return dialogTag;
	}

	/**
	 * @param dialogTag the dialogTag to set
	 */
	public void setDialogTag(String dialogTag) {
		this.dialogTag = dialogTag;
	}

	public static ConfirmDialog newInstance(String positiveButtonTitle, String negativeButtonTitle, String message){
		ConfirmDialog f = new ConfirmDialog();
		Bundle args = new Bundle();
		// Null captions are left out of the Bundle, so onCreate's containsKey checks fail and the
		// default captions are used.
		if (positiveButtonTitle != null){
			args.putString("positiveBtnTitle", positiveButtonTitle);
		}
		if (negativeButtonTitle != null){
			args.putString("negativeBtnTitle", negativeButtonTitle);
		}
		args.putString("message", message);
		f.setArguments(args);
        return f;
	}
	
	/**
	 * Sets no caption keys, so the buttons show the default OK and Cancel strings.
	 */
	public static ConfirmDialog newInstance(String message){
		ConfirmDialog f = new ConfirmDialog();
		Bundle args = new Bundle();
		args.putString("message", message);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		
		// getArguments() is read without a null check, so the fragment has to be built through a
		// newInstance factory.
		Bundle args = getArguments();
		String positiveTitle = getResources().getString(R.string.btn_ok);
		String negativeTitle = getResources().getString(R.string.btn_cancel);
		if (args.containsKey("positiveBtnTitle")){
			positiveTitle = args.getString("positiveBtnTitle");
		}
		if (args.containsKey("negativeBtnTitle")){
			negativeTitle = args.getString("negativeBtnTitle");
		}
		positiveButtonTitle = positiveTitle;
		negativeButtonTitle = negativeTitle;
		message = getArguments().getString("message");
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.confirm_dialog, container, false);

        Button positive = (Button) v.findViewById(R.id.positive);
        Button negative = (Button) v.findViewById(R.id.negative);
        TextView message = (TextView) v.findViewById(R.id.message);
        positive.setText(positiveButtonTitle);
        negative.setText(negativeButtonTitle);
        message.setText(this.message);
        
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onConfirmDialogClick != null){
                	onConfirmDialogClick.onConfirm(ConfirmDialog.this);
                }
            }
        });
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onConfirmDialogClick != null){
                	onConfirmDialogClick.onCancel(ConfirmDialog.this);
                }
            }
        });
        return v;
    }
	
	public void setOnConfirmDialogClick(OnConfirmDialogClick onConfirmDialogClick){
		this.onConfirmDialogClick = onConfirmDialogClick;
	}
}
