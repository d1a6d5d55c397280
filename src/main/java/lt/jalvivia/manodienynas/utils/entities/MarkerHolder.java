/*
 * Pairs a Google Maps Marker with a double accuracy value so that both travel together as one
 * object; it holds no further logic.
 */
package lt.jalvivia.manodienynas.utils.entities;

import com.google.android.gms.maps.model.Marker;

public class MarkerHolder {

    private Marker marker;
    private double accuracy;

    public MarkerHolder() {
    }

    public MarkerHolder(Marker marker, double accuracy) {
        this.marker = marker;
        this.accuracy = accuracy;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }
}
