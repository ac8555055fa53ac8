// Stand-in for the Mapbox Maps SDK class PolygonOptions (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/** Builds a polygon; the options hold the Polygon they describe (MapboxMap.addPolygon puts it on the map). */
public class PolygonOptions {

    private final Polygon polygon = new Polygon();

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            polygon.getPoints().add(point);
        }
        return this;
    }

    public PolygonOptions alpha(float alpha) {
        polygon.setAlpha(alpha);
        return this;
    }

    public PolygonOptions fillColor(int color) {
        polygon.setFillColor(color);
        return this;
    }

    public Polygon getPolygon() {
        return polygon;
    }
}
