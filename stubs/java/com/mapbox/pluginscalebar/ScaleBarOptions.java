// Stand-in for the Mapbox scalebar plugin class ScaleBarOptions (no drawing; state kept in memory).
package com.mapbox.pluginscalebar;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** The look of a scale bar, kept by name (nothing is drawn). */
public class ScaleBarOptions {

    private final Map<String, Object> values = new HashMap<>();

    /**
     * The context is ignored and no defaults are set, so get gives null for any option not set,
     * while the plugin's options start from default values.
     */
    public ScaleBarOptions(Context context) {
    }

    private ScaleBarOptions set(String name, Object value) {
        values.put(name, value);
        return this;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public ScaleBarOptions setTextColor(int textColor) {
        return set("textColor", textColor);
    }

    public ScaleBarOptions setTextSize(float textSize) {
        return set("textSize", textSize);
    }

    public ScaleBarOptions setBarHeight(float barHeight) {
        return set("barHeight", barHeight);
    }

    public ScaleBarOptions setBorderWidth(float borderWidth) {
        return set("borderWidth", borderWidth);
    }

    public ScaleBarOptions setMetricUnit(boolean metricUnit) {
        return set("metricUnit", metricUnit);
    }

    public ScaleBarOptions setRefreshInterval(int refreshInterval) {
        return set("refreshInterval", refreshInterval);
    }

    public ScaleBarOptions setMarginTop(float marginTop) {
        return set("marginTop", marginTop);
    }

    public ScaleBarOptions setMarginLeft(float marginLeft) {
        return set("marginLeft", marginLeft);
    }

    public ScaleBarOptions setTextBarMargin(float textBarMargin) {
        return set("textBarMargin", textBarMargin);
    }
}
