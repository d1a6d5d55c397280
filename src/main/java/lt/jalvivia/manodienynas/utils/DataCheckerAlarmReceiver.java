/*
 * Starts the DataChecker service, which checks for new messages, each time this receiver gets a
 * broadcast; the contents of the incoming intent are ignored.
 */
package lt.jalvivia.manodienynas.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lt.jalvivia.manodienynas.services.DataChecker;

public class DataCheckerAlarmReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 2100;

    private static final String LOG_TAG = "DT_CHK_A_RECEIVER";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, DataChecker.class);
        context.startService(serviceIntent);
    }
}
