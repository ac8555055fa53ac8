// Stand-in for the Mapbox Maps SDK class RasterLayer (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.style.layers;

/** A raster layer of a style (an image source or a raster tile source). */
public class RasterLayer extends Layer {

    public RasterLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
