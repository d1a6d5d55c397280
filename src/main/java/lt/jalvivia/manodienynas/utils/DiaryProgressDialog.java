/*
 * Keeps at most one app-wide progress dialog through static state. show creates and displays a
 * dialog only when a context is given and no dialog is in progress; dismiss hides it and clears
 * the flag.
 */
package lt.jalvivia.manodienynas.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class DiaryProgressDialog {

    public static boolean isInTransaction = false;

    private static ProgressDialog dialog;

    public static void show(String message, Context context) {
        if (context != null && !isInTransaction) {
            dialog = new ProgressDialog(context);

            dialog.setMessage(message);
            dialog.show();

            isInTransaction = true;
        }

    }

    public static void show(String message, Context context, boolean isCancalable) {
        if (context != null && !isInTransaction) {
            dialog = new ProgressDialog(context);

            dialog.setCancelable(isCancalable);
            dialog.setMessage(message);
            dialog.show();

            isInTransaction = true;
        }
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when no dialog is showing, so a later show can open a new one.
        isInTransaction = false;
    }
}
