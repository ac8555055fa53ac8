// Stand-in for the Mapbox Maps SDK class CameraUpdateFactory (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.camera;

/** Makes camera updates for MapboxMap.moveCamera and animateCamera. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
