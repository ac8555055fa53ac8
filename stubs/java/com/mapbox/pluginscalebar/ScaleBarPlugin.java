// Stand-in for the Mapbox scalebar plugin class ScaleBarPlugin (no drawing; state kept in memory).
package com.mapbox.pluginscalebar;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/** The scale bar of a map: keeps the options it was created with (nothing is drawn). */
public class ScaleBarPlugin {

    private ScaleBarOptions options;

    public ScaleBarPlugin(MapView mapView, MapboxMap mapboxMap) {
    }

    public void create(ScaleBarOptions options) {
        this.options = options;
    }

    public ScaleBarOptions getOptions() {
        return options;
    }
}
