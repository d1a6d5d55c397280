/*
 * Shows the given message as a long-duration Android toast in the given context.
 */
package lt.jalvivia.manodienynas.utils;

import android.content.Context;
import android.widget.Toast;

public class Notification {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
