// Stand-in for the Mapbox annotation plugin class Line (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Geometry;

/** A line through points. */
public class Line extends Annotation {

    Line(long id, JsonObject properties, Geometry geometry) {
        super(id, properties, geometry);
    }
}
