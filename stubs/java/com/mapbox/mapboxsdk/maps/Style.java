// Stand-in for the Mapbox Maps SDK class Style (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map style: its sources, its layers in drawing order (first = bottom) and its images.
 * <p>
 * A style URI "mapbox://styles/OWNER/ID" is read from the app's asset "mapbox/ID.json", a style
 * document with "sources" (type "geojson" with optional inline "data", or "raster") and "layers"
 * (id, type fill/line/symbol/raster, source, optional "layout"/"paint" values).
 * <p>
 * A run gives features to a source of the style documents with
 * {@code Style.setSourceFeatures("ports", featureCollection)} before the style loads: every
 * GeoJSON source of that id in a style loaded afterwards starts with these features.
 */
public class Style {

    private static final Map<String, FeatureCollection> GIVEN_FEATURES = new HashMap<>();

    private final String uri;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();

    private Style(String uri) {
        this.uri = uri;
    }

    /** Gives these features to the GeoJSON source of this id in the styles loaded from now on. */
    public static void setSourceFeatures(String sourceId, FeatureCollection features) {
        synchronized (GIVEN_FEATURES) {
            GIVEN_FEATURES.put(sourceId, features);
        }
    }

    public String getUri() {
        return uri;
    }

    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public Layer getLayer(String layerId) {
        for (Layer layer : layers) {
            if (layer.getId().equals(layerId)) {
                return layer;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Layer> T getLayerAs(String layerId) {
        return (T) getLayer(layerId);
    }

    public void addLayer(Layer layer) {
        addLayerAt(layer, layers.size());
    }

    /** Below the layer of that id; on top when there is none. */
    public void addLayerBelow(Layer layer, String below) {
        int index = layers.indexOf(getLayer(below));
        addLayerAt(layer, index < 0 ? layers.size() : index);
    }

    /** Above the layer of that id; on top when there is none. */
    public void addLayerAbove(Layer layer, String above) {
        int index = layers.indexOf(getLayer(above));
        addLayerAt(layer, index < 0 ? layers.size() : index + 1);
    }

    public void addLayerAt(Layer layer, int index) {
        if (getLayer(layer.getId()) != null) {
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        }
        layers.add(index, layer);
    }

    public boolean removeLayer(String layerId) {
        return layers.remove(getLayer(layerId));
    }

    public boolean removeLayer(Layer layer) {
        return layers.remove(layer);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) {
        return (T) sources.get(id);
    }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    /** A source that a layer still uses stays. */
    public boolean removeSource(String sourceId) {
        for (Layer layer : layers) {
            if (sourceId.equals(layer.getSourceId())) {
                return false;
            }
        }
        return sources.remove(sourceId) != null;
    }

    public boolean removeSource(Source source) {
        return removeSource(source.getId());
    }

    public void addImage(String name, Bitmap image, boolean sdf) {
        images.put(name, image);
    }

    public Bitmap getImage(String id) {
        return images.get(id);
    }

    /** Reads the style document of this URI from the app's assets. */
    static Style load(String uri) {
        String path = uri.replaceFirst("[?#].*$", "");
        String asset = "mapbox/" + path.substring(path.lastIndexOf('/') + 1) + ".json";
        JsonObject document;
        try (Reader reader = new InputStreamReader(Mapbox.getApplicationContext().getAssets().open(asset), StandardCharsets.UTF_8)) {
            document = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("No style document " + asset + " for " + uri, e);
        }
        Style style = new Style(uri);
        for (Map.Entry<String, JsonElement> entry : document.getAsJsonObject("sources").entrySet()) {
            JsonObject source = entry.getValue().getAsJsonObject();
            String type = source.get("type").getAsString();
            if (type.equals("geojson")) {
                GeoJsonSource geoJsonSource = new GeoJsonSource(entry.getKey(), source.has("data") ? source.get("data").toString() : "{\"type\":\"FeatureCollection\",\"features\":[]}");
                synchronized (GIVEN_FEATURES) {
                    if (GIVEN_FEATURES.containsKey(entry.getKey())) {
                        geoJsonSource.setGeoJson(GIVEN_FEATURES.get(entry.getKey()));
                    }
                }
                style.addSource(geoJsonSource);
            } else if (type.equals("raster")) {
                style.addSource(new RasterSource(entry.getKey(), source.has("url") ? source.get("url").getAsString() : null));
            } else {
                throw new IllegalStateException(asset + ": source type " + type);
            }
        }
        for (JsonElement element : document.getAsJsonArray("layers")) {
            JsonObject object = element.getAsJsonObject();
            String id = object.get("id").getAsString();
            String source = object.get("source").getAsString();
            String type = object.get("type").getAsString();
            Layer layer;
            if (type.equals("fill")) {
                layer = new FillLayer(id, source);
            } else if (type.equals("line")) {
                layer = new LineLayer(id, source);
            } else if (type.equals("symbol")) {
                layer = new SymbolLayer(id, source);
            } else if (type.equals("raster")) {
                layer = new RasterLayer(id, source);
            } else {
                throw new IllegalStateException(asset + ": layer type " + type);
            }
            for (String group : new String[]{"layout", "paint"}) {
                if (object.has(group)) {
                    for (Map.Entry<String, JsonElement> property : object.getAsJsonObject(group).entrySet()) {
                        layer.setProperties(new PropertyValue<>(property.getKey(), valueOf(property.getValue())));
                    }
                }
            }
            style.addLayer(layer);
        }
        return style;
    }

    private static Object valueOf(JsonElement element) {
        if (!element.isJsonPrimitive()) {
            return element;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            return primitive.getAsFloat();
        }
        return primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString();
    }

    /** Receives the style once it is loaded. */
    public interface OnStyleLoaded {

        void onStyleLoaded(Style style);
    }

    /** Names the style to load. */
    public static class Builder {

        private String uri;

        public Builder fromUrl(String url) {
            this.uri = url;
            return this;
        }

        String getUri() {
            return uri;
        }
    }
}
