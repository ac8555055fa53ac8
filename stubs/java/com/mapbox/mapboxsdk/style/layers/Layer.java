// Stand-in for the Mapbox Maps SDK class Layer (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A style layer: its id, the source it shows, its filter and the properties set on it (by name,
 * as in the style spec: "visibility", "text-opacity", "fill-color"...).
 */
public abstract class Layer {

    private final String id;
    private final String sourceId;
    private final Map<String, Object> properties = new LinkedHashMap<>();
    Expression filter;

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.name, value.value);
        }
    }

    /** The value last set for this property (style-spec name), or null; runs and tests read properties back with it. */
    public Object getPropertyValue(String name) {
        return properties.get(name);
    }

    public Expression getFilter() {
        return filter;
    }
}
