// Stand-in for the Mapbox Maps SDK class UiSettings (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.maps;

/** Map UI switches. Rotation by gesture is not done by the stand-in; the switches are kept. */
public final class UiSettings {

    private boolean rotateGesturesEnabled = true;
    private boolean compassEnabled = true;

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean rotateGesturesEnabled) {
        this.rotateGesturesEnabled = rotateGesturesEnabled;
    }

    public void setCompassEnabled(boolean compassEnabled) {
        this.compassEnabled = compassEnabled;
    }
}
