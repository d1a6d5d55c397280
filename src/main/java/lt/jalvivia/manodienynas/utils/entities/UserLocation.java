/*
 * Plain holder for one location fix: the two coordinates, the accuracy, the provider name and the
 * time, each with its own getter and setter.
 */
package lt.jalvivia.manodienynas.utils.entities;

/**
 * A location of a user, kept with Gson: plain fields only. time is epoch milliseconds.
 */
public class UserLocation {
    private double longitude;
    private double latitude;
    /**
     * accuracy is a float while both coordinates are doubles; every setter stores its value as
     * given, with no range or unit checks.
     */
    private float accuracy;
    private String provider;
    private long time;

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
