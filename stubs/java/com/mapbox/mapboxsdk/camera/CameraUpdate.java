// Stand-in for the Mapbox Maps SDK class CameraUpdate (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.camera;

/** A camera change to apply: the position to move to, unset values kept from the current camera. */
public final class CameraUpdate {

    private final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    public CameraPosition getCameraPosition() {
        return position;
    }
}
