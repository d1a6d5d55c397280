package lt.jalvivia.manodienynas.gps.servises;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.entities.UserData;
import lt.jalvivia.manodienynas.utils.entities.UserLocation;

/**
 * Started at a child's login. Sends the device's last known location to the GPS service now and
 * again every Globals.GEOSERVICE_TIME_INTERVAL until stopped, with the credentials and ids stored
 * in UserData (the app may be gone from memory meanwhile).
 */
public class GEOService extends Service implements Runnable {
    private static final String LOG_TAG = "GEO_SERVICE";
    private Handler mHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mHandler.removeCallbacks(this);
        mHandler.post(this);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(this);
        super.onDestroy();
    }

    @Override
    public void run() {
        sendLocation();
        mHandler.postDelayed(this, Globals.GEOSERVICE_TIME_INTERVAL);
    }

    private void sendLocation() {
        UserData userData = UserData.load(this);
        Location location = getLastKnownLocation();
        if (location == null || !userData.isLoggedIn())
            return;

        UserLocation userLocation = new UserLocation();
        userLocation.setLatitude(location.getLatitude());
        userLocation.setLongitude(location.getLongitude());
        userLocation.setAccuracy(location.getAccuracy());
        userLocation.setProvider(location.getProvider());
        userLocation.setTime(location.getTime());
        userData.setLastKnownLocation(userLocation);

        // the same keys and date form as get_user_location answers with
        RequestParams params = new RequestParams();
        params.put("username", userData.getUsername());
        params.put("password", userData.getPassword());
        params.put("school_id", userData.getSchoolId());
        params.put("child_id", userData.getChildId());
        params.put("lat", String.valueOf(location.getLatitude()));
        params.put("lng", String.valueOf(location.getLongitude()));
        params.put("accuracy", String.valueOf(location.getAccuracy()));
        params.put("provider", location.getProvider());
        params.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                .format(new Date(location.getTime())));

        new JSONPoster(null).post(this, Globals.SAVE_LOCATION_URL, params, Globals.GPS_SERVICE_URL);
    }

    /**
     * The newest fix any provider holds; null when none has one or location is not permitted.
     */
    private Location getLastKnownLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime()))
                    newest = location;
            } catch (SecurityException e) {
                Log.e(LOG_TAG, "no location permission: " + e.getMessage());
            }
        }
        return newest;
    }
}
