// Stand-in for the Mapbox Maps SDK class RasterSource (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.style.sources;

/** A raster tile source named by a style document (no tiles are fetched). */
public class RasterSource extends Source {

    public RasterSource(String id, String uri) {
        super(id);
    }
}
