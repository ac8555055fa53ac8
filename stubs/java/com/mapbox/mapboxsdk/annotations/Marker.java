// Stand-in for the Mapbox Maps SDK class Marker (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/** A marker on the map: an icon standing on a position (anchored at the icon's bottom centre). */
public class Marker {

    private LatLng position;
    private Icon icon;
    private final String snippet;

    public Marker(BaseMarkerOptions options) {
        this.position = options.position;
        this.icon = options.icon;
        this.snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public String getSnippet() {
        return snippet;
    }
}
