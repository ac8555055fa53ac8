// Stand-in for the Mapbox Maps SDK class Mapbox (no drawing; state kept in memory).
package com.mapbox.mapboxsdk;

import android.content.Context;

/**
 * Keeps the application context given at start. Styles read their documents from this context's
 * assets.
 */
public final class Mapbox {

    private static Mapbox instance;
    private final Context context;

    private Mapbox(Context context) {
        this.context = context;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        instance = new Mapbox(context.getApplicationContext());
        return instance;
    }

    public static Context getApplicationContext() {
        if (instance == null) {
            throw new IllegalStateException("Mapbox.getInstance(context, token) was not called");
        }
        return instance.context;
    }
}
