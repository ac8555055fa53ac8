// Stand-in for the Mapbox annotation plugin interface OnSymbolLongClickListener (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.plugins.annotation;

/** Told when a symbol is long-pressed. */
public interface OnSymbolLongClickListener {

    void onAnnotationLongClick(Symbol symbol);
}
