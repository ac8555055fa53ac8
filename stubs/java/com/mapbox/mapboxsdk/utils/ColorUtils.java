// Stand-in for the Mapbox Maps SDK class ColorUtils (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.utils;

import android.graphics.Color;

import java.util.Locale;

/** Colour conversions. */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** An Android colour int as the style-spec string "rgba(r, g, b, a)", alpha in [0, 1]. */
    public static String colorToRgbaString(int color) {
        return String.format(Locale.US, "rgba(%d, %d, %d, %.3f)",
                Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
    }
}
