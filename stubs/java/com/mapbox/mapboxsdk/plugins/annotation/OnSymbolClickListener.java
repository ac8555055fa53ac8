// Stand-in for the Mapbox annotation plugin interface OnSymbolClickListener (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.plugins.annotation;

/** Told when a symbol is tapped. */
public interface OnSymbolClickListener {

    void onAnnotationClick(Symbol symbol);
}
