// Stand-in for the Mapbox annotation plugin class AnnotationManager (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.plugins.annotation;

import android.graphics.PointF;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps annotations as the features of a GeoJSON source of its own, shown by a layer of its own
 * placed below the layer named at creation (on top when there is none).
 */
public abstract class AnnotationManager<A extends Annotation, O> {

    private static long nextId;

    final MapboxMap mapboxMap;
    final Layer layer;
    private final GeoJsonSource source;
    final List<A> annotations = new ArrayList<>();

    AnnotationManager(MapboxMap mapboxMap, Style style, Layer layer, GeoJsonSource source, String belowLayerId) {
        this.mapboxMap = mapboxMap;
        this.layer = layer;
        this.source = source;
        style.addSource(source);
        style.addLayerBelow(layer, belowLayerId);
    }

    abstract A make(long id, O options);

    public A create(O options) {
        A annotation = make(nextId++, options);
        annotations.add(annotation);
        update();
        return annotation;
    }

    public List<A> create(List<O> optionsList) {
        List<A> created = new ArrayList<>();
        for (O options : optionsList) {
            A annotation = make(nextId++, options);
            annotations.add(annotation);
            created.add(annotation);
        }
        update();
        return created;
    }

    public void delete(A annotation) {
        annotations.remove(annotation);
        update();
    }

    public void delete(List<A> list) {
        annotations.removeAll(list);
        update();
    }

    /** Redraws the features from the annotations' current state. */
    void update() {
        List<Feature> features = new ArrayList<>();
        for (A annotation : annotations) {
            features.add(annotation.toFeature());
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features));
    }

    /** The topmost annotation shown at this view point, or null. */
    A annotationAt(PointF point) {
        List<Feature> features = mapboxMap.queryRenderedFeatures(point, layer.getId());
        for (int i = features.size() - 1; i >= 0; i--) {
            long id = features.get(i).getNumberProperty("id").longValue();
            for (A annotation : annotations) {
                if (annotation.getId() == id) {
                    return annotation;
                }
            }
        }
        return null;
    }
}
