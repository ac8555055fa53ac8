// Stand-in for the Mapbox Maps SDK interface OnMapReadyCallback (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.maps;

/** Receives the MapboxMap of a MapView once it is ready. */
public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
