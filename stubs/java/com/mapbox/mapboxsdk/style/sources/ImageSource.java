// Stand-in for the Mapbox Maps SDK class ImageSource (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.style.sources;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.geometry.LatLngQuad;

/** An image placed on the map by its four corners. */
public class ImageSource extends Source {

    private LatLngQuad coordinates;
    private Bitmap bitmap;

    public ImageSource(String id, LatLngQuad coordinates, Bitmap bitmap) {
        super(id);
        this.coordinates = coordinates;
        this.bitmap = bitmap;
    }

    public LatLngQuad getCoordinates() {
        return coordinates;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
