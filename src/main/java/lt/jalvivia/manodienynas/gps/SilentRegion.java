package lt.jalvivia.manodienynas.gps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A circular quiet region (centre and radius in metres). A fresh region is not enabled and not
 * confirmed.
 */
public class SilentRegion {
    private LatLng center;
    private double radius;
    private boolean enabled = false;
    private boolean confirmed = false;

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }
}
