// Stand-in for the Mapbox annotation plugin class SymbolManager (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.plugins.annotation;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.android.gestures.AndroidGesturesManager;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Symbols of a map, in a source and symbol layer of their own. A tap or long press on a symbol
 * goes to the click / long-click listeners; a draggable symbol follows the finger and tells the
 * drag listeners (the map does not move meanwhile).
 */
public class SymbolManager extends AnnotationManager<Symbol, SymbolOptions> {

    private static int count;

    private final List<OnSymbolClickListener> clickListeners = new ArrayList<>();
    private final List<OnSymbolLongClickListener> longClickListeners = new ArrayList<>();
    private final List<OnSymbolDragListener> dragListeners = new ArrayList<>();
    private Symbol dragged;

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        this(mapView, mapboxMap, style, null);
    }

    public SymbolManager(final MapView mapView, final MapboxMap mapboxMap, Style style, String belowLayerId) {
        super(mapboxMap, style, new SymbolLayer("mapbox-android-symbol-layer-" + count, "mapbox-android-symbol-source-" + count),
                new GeoJsonSource("mapbox-android-symbol-source-" + count++), belowLayerId);
        mapboxMap.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
            @Override
            public boolean onMapClick(LatLng point) {
                Symbol symbol = annotationAt(mapboxMap.getProjection().toScreenLocation(point));
                if (symbol == null) {
                    return false;
                }
                for (OnSymbolClickListener listener : new ArrayList<>(clickListeners)) {
                    listener.onAnnotationClick(symbol);
                }
                return true;
            }
        });
        mapboxMap.addOnMapLongClickListener(new MapboxMap.OnMapLongClickListener() {
            @Override
            public boolean onMapLongClick(LatLng point) {
                Symbol symbol = annotationAt(mapboxMap.getProjection().toScreenLocation(point));
                if (symbol == null) {
                    return false;
                }
                for (OnSymbolLongClickListener listener : new ArrayList<>(longClickListeners)) {
                    listener.onAnnotationLongClick(symbol);
                }
                return true;
            }
        });
        final AndroidGesturesManager gestures = new AndroidGesturesManager(mapView.getContext(), false);
        gestures.setMoveGestureListener(new MoveGestureDetector.OnMoveGestureListener() {
            @Override
            public boolean onMoveBegin(MoveGestureDetector detector) {
                Symbol symbol = annotationAt(detector.getFocalPoint());
                if (symbol == null || !symbol.isDraggable() || dragListeners.isEmpty()) {
                    return false;
                }
                dragged = symbol;
                for (OnSymbolDragListener listener : new ArrayList<>(dragListeners)) {
                    listener.onAnnotationDragStarted(symbol);
                }
                return true;
            }

            @Override
            public boolean onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
                if (dragged == null) {
                    return false;
                }
                PointF focalPoint = detector.getFocalPoint();
                LatLng latLng = mapboxMap.getProjection().fromScreenLocation(focalPoint);
                dragged.geometry = Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
                update();
                for (OnSymbolDragListener listener : new ArrayList<>(dragListeners)) {
                    listener.onAnnotationDrag(dragged);
                }
                return true;
            }

            @Override
            public void onMoveEnd(MoveGestureDetector detector, float velocityX, float velocityY) {
                if (dragged == null) {
                    return;
                }
                Symbol symbol = dragged;
                dragged = null;
                for (OnSymbolDragListener listener : new ArrayList<>(dragListeners)) {
                    listener.onAnnotationDragFinished(symbol);
                }
            }
        });
        // Touches reach the drag detector first; while a symbol is dragged the map gets none
        // (it is told to cancel the gesture it had started).
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean wasDragging = dragged != null;
                gestures.onTouchEvent(event);
                if (!wasDragging && dragged != null) {
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    view.onTouchEvent(cancel);
                    cancel.recycle();
                }
                return wasDragging || dragged != null;
            }
        });
    }

    @Override
    Symbol make(long id, SymbolOptions options) {
        return options.build(id);
    }

    public void setIconAllowOverlap(Boolean value) {
        layer.setProperties(PropertyFactory.iconAllowOverlap(value));
    }

    public void setTextAllowOverlap(Boolean value) {
        layer.setProperties(PropertyFactory.textAllowOverlap(value));
    }

    public void addClickListener(OnSymbolClickListener listener) {
        clickListeners.add(listener);
    }

    public void addLongClickListener(OnSymbolLongClickListener listener) {
        longClickListeners.add(listener);
    }

    public void addDragListener(OnSymbolDragListener listener) {
        dragListeners.add(listener);
    }
}
