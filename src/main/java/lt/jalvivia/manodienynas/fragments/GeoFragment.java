package lt.jalvivia.manodienynas.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.entities.UserLocation;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;
import lt.jalvivia.manodienynas.utils.parser.UserLocationJSONParser;

/**
 * Child location (parent, Plus): the active child's last location as the GPS service knows it,
 * shown as text.
 */
public class GeoFragment extends DiaryiumActivityFragment implements IDiaryActivity {
    private TextView mLocationText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_geo, container, false);
        mLocationText = (TextView) v.findViewById(R.id.location_text);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Globals.getInstance().isLoggedIn())
            requestLocation();
    }

    @Override
    public void onActiveAccountChange() {
        requestLocation();
    }

    private void requestLocation() {
        DiaryProgressDialog.show(getString(R.string.progressText), getActivity());
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());

        String action = String.format(Locale.ENGLISH, Globals.GET_USER_LOCATION_URL,
                Globals.getInstance().ActiveChild().getId(), Globals.getInstance().getActiveSchool().getId());
        JSONPoster poster = new JSONPoster(new JSONResponseHandler(this, true));
        poster.post(getActivity(), action, params,
                String.format(Locale.ENGLISH, Globals.GPS_SERVICE_URL_LNG, Globals.getInstance().getUserLanguage()));
    }

    @Override
    public void handlingDone(Object o) {
        SimpleResponse response = SimpleResponseJSONParser.parse(o.toString());
        if (response == null) {
            handlingError(getString(R.string.error));
        } else if (response.getStatus() != 200) {
            handlingError(response.getMessage());
        } else if (mLocationText != null) {
            // data is null while the child's phone has sent no location
            UserLocation location = UserLocationJSONParser.parse(response.getData());
            if (location == null) {
                mLocationText.setText(R.string.child_location_none);
            } else {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
                        .format(new Date(location.getTime()));
                mLocationText.setText(getString(R.string.child_location_text, location.getLatitude(),
                        location.getLongitude(), location.getAccuracy(), location.getProvider(), time));
            }
        }
    }

    @Override
    public void handlingError(String error) {
        if (isVisible() && error != null) Notification.show(getActivity(), error);
    }
}
