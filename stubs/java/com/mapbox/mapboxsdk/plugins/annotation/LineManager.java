// Stand-in for the Mapbox annotation plugin class LineManager (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

/** Lines of a map, in a source and line layer of their own. */
public class LineManager extends AnnotationManager<Line, LineOptions> {

    private static int count;

    public LineManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        this(mapView, mapboxMap, style, null);
    }

    public LineManager(MapView mapView, MapboxMap mapboxMap, Style style, String belowLayerId) {
        super(mapboxMap, style, new LineLayer("mapbox-android-line-layer-" + count, "mapbox-android-line-source-" + count),
                new GeoJsonSource("mapbox-android-line-source-" + count++), belowLayerId);
    }

    @Override
    Line make(long id, LineOptions options) {
        return options.build(id);
    }
}
