// Stand-in for the Mapbox annotation plugin class SymbolOptions (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

/** Builds a symbol: position, icon, text and z-index (kept under their style-spec names), draggable flag. */
public class SymbolOptions {

    private LatLng latLng;
    private final JsonObject properties = new JsonObject();
    private boolean draggable;

    public SymbolOptions withLatLng(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    public SymbolOptions withIconImage(String iconImage) {
        properties.addProperty("icon-image", iconImage);
        return this;
    }

    public SymbolOptions withIconSize(Float iconSize) {
        properties.addProperty("icon-size", iconSize);
        return this;
    }

    public SymbolOptions withIconColor(String iconColor) {
        properties.addProperty("icon-color", iconColor);
        return this;
    }

    public SymbolOptions withTextField(String textField) {
        properties.addProperty("text-field", textField);
        return this;
    }

    public SymbolOptions withTextSize(Float textSize) {
        properties.addProperty("text-size", textSize);
        return this;
    }

    public SymbolOptions withTextColor(String textColor) {
        properties.addProperty("text-color", textColor);
        return this;
    }

    public SymbolOptions withTextRotate(Float textRotate) {
        properties.addProperty("text-rotate", textRotate);
        return this;
    }

    public SymbolOptions withTextHaloColor(String textHaloColor) {
        properties.addProperty("text-halo-color", textHaloColor);
        return this;
    }

    public SymbolOptions withTextHaloWidth(Float textHaloWidth) {
        properties.addProperty("text-halo-width", textHaloWidth);
        return this;
    }

    /** Symbols with a higher z-index are drawn above the others. */
    public SymbolOptions withZIndex(int zIndex) {
        properties.addProperty("z-index", zIndex);
        return this;
    }

    public SymbolOptions withDraggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    Symbol build(long id) {
        // Without withLatLng this throws a NullPointerException, while the plugin's own build
        // fails with an error saying the geometry is required.
        Symbol symbol = new Symbol(id, properties.deepCopy(), Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()));
        symbol.draggable = draggable;
        return symbol;
    }
}
