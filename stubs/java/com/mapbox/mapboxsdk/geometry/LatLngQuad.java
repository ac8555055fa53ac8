// Stand-in for the Mapbox Maps SDK class LatLngQuad (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.geometry;

/** The four corners of an image placed on the map: top left, top right, bottom right, bottom left. */
public class LatLngQuad {

    private final LatLng topLeft;
    private final LatLng bottomRight;

    public LatLngQuad(LatLng topLeft, LatLng topRight, LatLng bottomRight, LatLng bottomLeft) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public LatLng getTopLeft() {
        return topLeft;
    }

    public LatLng getBottomRight() {
        return bottomRight;
    }
}
