/*
 * Static helpers that build and show plain framework Dialogs from layout resources, with no
 * fragment manager involved. Each method creates a borderless, untitled Dialog, fills its text,
 * wires its buttons and then calls show(). The buttons find the dialog to dismiss through their
 * view tag. The dialog is stored with setTag on the button before show(), and the click handler
 * casts v.getTag() back to a Dialog.
 */
package lt.jalvivia.manodienynas.utils.fragment_dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import lt.jalvivia.manodienynas.R;

public class DiaryDialog {

	/**
	 * Shows custom error dialog.
	 * 
	 * @param context
	 * @param text
	 */
	public static void showErrorDialog(Context context, String text) {
		String errorText;
		// A null or empty text falls back to the generic R.string.error message; for example
		// showErrorDialog(ctx, "") shows that string.
		if (text != null && !text.isEmpty()) {
			errorText = text;
		} else {
			errorText = context.getResources().getString(R.string.error);
		}
	
		Dialog dialog = new Dialog(context, R.style.dialog_no_borders);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.error_dialog);
		Button okButton = (Button) dialog.findViewById(R.id.button1);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is set a few lines below, before show(), so it is present by the time
				// any click can arrive.
				Dialog d = (Dialog) v.getTag();
				d.dismiss();
			}
		});
		((Button) dialog.findViewById(R.id.button1)).setTag(dialog);
		TextView errorView = (TextView) dialog
				.findViewById(R.id.error_dialog_text);
		errorView.setText(errorText);
		dialog.show();
	}
	
	/**
	 * Shows custom error dialog and finishes the given activity when it is dismissed.
	 * 
	 * @param context
	 * @param text
	 * @param activity - activity to finish, may be null
	 */
	public static void showErrorDialog(Context context, String text, final Activity activity) {
		String errorText;
		if (text != null && !text.isEmpty()) {
			errorText = text;
		} else {
			errorText = context.getResources().getString(R.string.error);
		}
	
		Dialog dialog = new Dialog(context, R.style.dialog_no_borders);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.error_dialog);
		Button okButton = (Button) dialog.findViewById(R.id.button1);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog d = (Dialog) v.getTag();
				d.dismiss();
				// The dialog is dismissed first and the activity is finished afterward; a null
				// activity makes this behave like the two-argument overload.
				if (activity != null) {
					activity.finish();
				}
			}
		});
		((Button) dialog.findViewById(R.id.button1)).setTag(dialog);
		TextView errorView = (TextView) dialog
				.findViewById(R.id.error_dialog_text);
		errorView.setText(errorText);
		dialog.show();
	}
	
	
	/**
	 * Shows custom confirmation dialog when
	 * user wants to cancel new message input.
	 * 
	 * @param context
	 * @param onClickListener - listener of the accept button
	 */
	public static void showCancelNewMessageDialog (Context context, View.OnClickListener onClickListener) {
		final Dialog dialog = new Dialog(context, R.style.dialog_no_borders);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.cancel_new_message_dialog);
		
		((TextView) dialog
				.findViewById(R.id.cancel_ne_message_dialog_text)).setText(R.string.fragment_cancel_new_message_dialog_text);
		
		
		((Button) dialog.findViewById(R.id.button2)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// button2 dismisses without calling the caller's listener, acting as the cancel
				// choice.
				Dialog d = (Dialog) v.getTag();
				d.dismiss();
			}
		});
		
		((Button) dialog.findViewById(R.id.button1)).setOnClickListener(onClickListener);
		
		((Button) dialog.findViewById(R.id.button1)).setTag(dialog);
		
		((Button) dialog.findViewById(R.id.button2)).setTag(dialog);
	
		dialog.show();
	}
	
}
