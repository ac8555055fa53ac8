// Stand-in for the Mapbox annotation plugin class Symbol (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

/** A symbol (icon and/or text at a position). A new position or text shows on the map at the next change of its manager (create or delete). */
public class Symbol extends Annotation {

    Symbol(long id, JsonObject properties, Geometry geometry) {
        super(id, properties, geometry);
    }

    public LatLng getLatLng() {
        Point point = (Point) geometry;
        return new LatLng(point.latitude(), point.longitude());
    }

    public void setLatLng(LatLng latLng) {
        geometry = Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
    }

    public String getTextField() {
        return properties.has("text-field") ? properties.get("text-field").getAsString() : null;
    }

    public void setTextField(String textField) {
        properties.addProperty("text-field", textField);
    }

    public boolean isDraggable() {
        return draggable;
    }
}
