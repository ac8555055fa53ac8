/*
 * Mapbox marker subclass that adds a public integer typeMarker field; construction passes the
 * options on to Marker.
 */
package fr.quamevik.app.utils;

import com.mapbox.mapboxsdk.annotations.BaseMarkerOptions;
import com.mapbox.mapboxsdk.annotations.Marker;

public class DOMarker extends Marker {
   public int typeMarker ;

    public DOMarker(BaseMarkerOptions markerOptions, String typeMarker) {
        super(markerOptions);
    }
}
