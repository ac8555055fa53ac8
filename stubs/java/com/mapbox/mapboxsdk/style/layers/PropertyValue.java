// Stand-in for the Mapbox Maps SDK class PropertyValue (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.style.layers;

/** A named layer property and its value: a constant or an Expression. */
public class PropertyValue<T> {

    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
