// Stand-in for the Mapbox Maps SDK class Property (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.style.layers;

/** Constant values of layer properties. */
public final class Property {

    public static final String NONE = "none";
    public static final String LINE_CAP_ROUND = "round";
    public static final String LINE_JOIN_ROUND = "round";

    private Property() {
    }
}
