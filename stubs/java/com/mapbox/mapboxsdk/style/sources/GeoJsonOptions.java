// Stand-in for the Mapbox Maps SDK class GeoJsonOptions (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.style.sources;

import java.util.HashMap;

/** Options of a GeoJSON source, kept by name (clustering is not done by the stand-in). */
public class GeoJsonOptions extends HashMap<String, Object> {

    public GeoJsonOptions withMinZoom(int minZoom) {
        put("minzoom", minZoom);
        return this;
    }

    public GeoJsonOptions withMaxZoom(int maxZoom) {
        put("maxzoom", maxZoom);
        return this;
    }

    public GeoJsonOptions withCluster(boolean cluster) {
        put("cluster", cluster);
        return this;
    }

    public GeoJsonOptions withClusterMaxZoom(int clusterMaxZoom) {
        put("clusterMaxZoom", clusterMaxZoom);
        return this;
    }

    public GeoJsonOptions withClusterRadius(int clusterRadius) {
        put("clusterRadius", clusterRadius);
        return this;
    }
}
