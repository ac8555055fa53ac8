// Stand-in for the Mapbox annotation plugin class Annotation (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;

/** A symbol or line of an annotation manager: an id, a geometry and style properties, drawn as one feature of the manager's source. */
public abstract class Annotation {

    private final long id;
    final JsonObject properties;
    Geometry geometry;
    boolean draggable;

    Annotation(long id, JsonObject properties, Geometry geometry) {
        this.id = id;
        this.properties = properties;
        this.geometry = geometry;
    }

    public long getId() {
        return id;
    }

    Feature toFeature() {
        JsonObject featureProperties = properties.deepCopy();
        featureProperties.addProperty("id", id);
        return Feature.fromGeometry(geometry, featureProperties, String.valueOf(id));
    }
}
