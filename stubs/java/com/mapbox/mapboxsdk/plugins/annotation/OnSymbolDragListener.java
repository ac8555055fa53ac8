// Stand-in for the Mapbox annotation plugin interface OnSymbolDragListener (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.plugins.annotation;

/** Told when a draggable symbol starts moving under the finger, moves, and is let go. */
public interface OnSymbolDragListener {

    void onAnnotationDragStarted(Symbol symbol);

    void onAnnotationDrag(Symbol symbol);

    void onAnnotationDragFinished(Symbol symbol);
}
