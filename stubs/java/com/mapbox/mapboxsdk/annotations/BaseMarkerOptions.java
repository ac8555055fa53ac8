// Stand-in for the Mapbox Maps SDK class BaseMarkerOptions (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/** What a marker is made of: position, icon, snippet. */
public abstract class BaseMarkerOptions {

    protected LatLng position;
    protected Icon icon;
    protected String snippet;
}
