package fr.quamevik.app.models;

/**
 * One corner point of a SHOM or bathymetry overlay. Both values stay 0.0 until their setters are
 * called.
 */
public class DOPointBathy {
    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
