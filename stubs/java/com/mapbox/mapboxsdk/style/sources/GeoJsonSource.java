// Stand-in for the Mapbox Maps SDK class GeoJsonSource (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.style.sources;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;

import java.util.Collections;
import java.util.List;

/** A GeoJSON source: keeps the features the app (or the style document) gives it. */
public class GeoJsonSource extends Source {

    private FeatureCollection featureCollection = FeatureCollection.fromFeatures(Collections.<Feature>emptyList());
    private final GeoJsonOptions options;

    public GeoJsonSource(String id) {
        this(id, (GeoJsonOptions) null);
    }

    private GeoJsonSource(String id, GeoJsonOptions options) {
        super(id);
        this.options = options;
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        this(id, features, null);
    }

    public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
        this(id, options);
        setGeoJson(features);
    }

    public GeoJsonSource(String id, String geoJson) {
        this(id, (GeoJsonOptions) null);
        setGeoJson(geoJson);
    }

    public void setGeoJson(FeatureCollection features) {
        featureCollection = features;
    }

    /** Accepts a FeatureCollection, a Feature or a bare geometry; anything else leaves the source empty, as the map logs and draws nothing. */
    public void setGeoJson(String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        String type = object.has("type") ? object.get("type").getAsString() : "";
        if (type.equals("FeatureCollection")) {
            featureCollection = FeatureCollection.fromJson(json);
        } else if (type.equals("Feature")) {
            featureCollection = FeatureCollection.fromFeature(Feature.fromJson(json));
        } else if (object.has("coordinates")) {
            featureCollection = FeatureCollection.fromFeature(Feature.fromJson("{\"type\":\"Feature\",\"geometry\":" + json + "}"));
        } else {
            Log.w("GeoJsonSource", getId() + ": not GeoJSON: " + json);
            featureCollection = FeatureCollection.fromFeatures(Collections.<Feature>emptyList());
        }
    }

    /** The features the source holds now. */
    public List<Feature> getFeatures() {
        List<Feature> features = featureCollection.features();
        return features == null ? Collections.<Feature>emptyList() : features;
    }

    public GeoJsonOptions getOptions() {
        return options;
    }
}
