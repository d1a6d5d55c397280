package lt.jalvivia.manodienynas.gps;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.entities.UserData;

/**
 * Gets the device's push registration token off the main thread and keeps it in UserData.
 */
public class GcmRegistrator {
    private static final String LOG_TAG = "GCM_REGISTRATOR";
    private final Context mContext;

    public GcmRegistrator(Context context) {
        mContext = context;
    }

    public void register() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = InstanceID.getInstance(mContext).getToken(
                            mContext.getString(R.string.gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                    UserData.load(mContext).setToken(token);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "no push token: " + e.getMessage());
                }
            }
        }).start();
    }
}
