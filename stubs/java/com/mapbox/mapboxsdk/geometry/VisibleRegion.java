// Stand-in for the Mapbox Maps SDK class VisibleRegion (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.geometry;

/** The map positions at the four corners of the view (far = top edge, near = bottom edge) and their bounds. */
public class VisibleRegion {

    public final LatLng farLeft;
    public final LatLng farRight;
    public final LatLng nearLeft;
    public final LatLng nearRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng farLeft, LatLng farRight, LatLng nearLeft, LatLng nearRight, LatLngBounds latLngBounds) {
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.latLngBounds = latLngBounds;
    }
}
