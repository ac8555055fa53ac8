// Stand-in for the Mapbox Maps SDK class OfflineTilePyramidRegionDefinition (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/** The tiles of a style inside bounds, for each zoom level from minZoom to maxZoom. */
public class OfflineTilePyramidRegionDefinition implements OfflineRegionDefinition {

    private final LatLngBounds bounds;
    private final double minZoom;
    private final double maxZoom;

    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom, double maxZoom, float pixelRatio) {
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    /** How many tiles (of the XYZ scheme) cover the bounds over all the zoom levels. */
    long tileCount() {
        long count = 0;
        for (int zoom = (int) Math.floor(minZoom); zoom <= (int) Math.ceil(maxZoom); zoom++) {
            long tiles = 1L << zoom;
            long xCount = tile(bounds.getLonEast(), true, tiles) - tile(bounds.getLonWest(), true, tiles) + 1;
            long yCount = tile(bounds.getLatSouth(), false, tiles) - tile(bounds.getLatNorth(), false, tiles) + 1;
            count += Math.max(1, xCount) * Math.max(1, yCount);
        }
        return count;
    }

    private static long tile(double degrees, boolean longitude, long tiles) {
        double fraction;
        if (longitude) {
            fraction = (degrees + 180) / 360;
        } else {
            double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, degrees))));
            fraction = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        }
        return Math.max(0, Math.min(tiles - 1, (long) Math.floor(fraction * tiles)));
    }
}
