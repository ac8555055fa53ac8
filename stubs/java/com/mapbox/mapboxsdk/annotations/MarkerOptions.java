// Stand-in for the Mapbox Maps SDK class MarkerOptions (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/** Builds a marker; the marker is made once, on the first getMarker (MapboxMap.addMarker calls it). */
public class MarkerOptions extends BaseMarkerOptions {

    private Marker marker;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions setSnippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public Marker getMarker() {
        if (marker == null) {
            marker = new Marker(this);
        }
        return marker;
    }
}
