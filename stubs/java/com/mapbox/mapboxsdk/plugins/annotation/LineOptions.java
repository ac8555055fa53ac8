// Stand-in for the Mapbox annotation plugin class LineOptions (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonObject;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/** Builds a line: its points, colour and width (kept under their style-spec names). */
public class LineOptions {

    private final List<Point> points = new ArrayList<>();
    private final JsonObject properties = new JsonObject();

    public LineOptions withLatLngs(List<LatLng> latLngs) {
        points.clear();
        for (LatLng latLng : latLngs) {
            points.add(Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()));
        }
        return this;
    }

    public LineOptions withLineColor(String lineColor) {
        properties.addProperty("line-color", lineColor);
        return this;
    }

    public LineOptions withLineWidth(Float lineWidth) {
        properties.addProperty("line-width", lineWidth);
        return this;
    }

    Line build(long id) {
        return new Line(id, properties.deepCopy(), LineString.fromLngLats(new ArrayList<>(points)));
    }
}
