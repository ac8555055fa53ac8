// Stand-in for the Mapbox Maps SDK class Polygon (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/** A filled area bounded by points, with a fill colour and an alpha. */
public class Polygon {

    private final List<LatLng> points = new ArrayList<>();
    private int fillColor;
    private float alpha = 1f;

    Polygon() {
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
}
