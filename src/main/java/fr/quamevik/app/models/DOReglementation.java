/*
 * Bundles a JSON object, a Mapbox Layer, a GeoJSON Feature and a boolean flag into one mutable
 * holder with plain accessors. The constructor sets nothing, so each reference stays null and
 * showBack stays false until its setter is called.
 */
package fr.quamevik.app.models;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.style.layers.Layer;

import org.json.JSONObject;

public class DOReglementation {

    private JSONObject object;
    private boolean showBack;
    private Layer selectLayer;
    private Feature feature;

    public DOReglementation() {


    }

    public Feature getFeature() {
        return feature;
    }

    public JSONObject getObject() {
        return object;
    }

    public Layer getSelectLayer() {
        return selectLayer;
    }

    public boolean isShowBack() {
        return showBack;
    }

    public void setFeature(Feature feature) {
        this.feature = feature;
    }

    public void setObject(JSONObject object) {
        this.object = object;
    }

    public void setSelectLayer(Layer selectLayer) {
        this.selectLayer = selectLayer;
    }

    public void setShowBack(boolean showBack) {
        this.showBack = showBack;
    }
}
