// Stand-in for the Mapbox Maps SDK class Mapbox (no drawing; state kept in memory).
package com.mapbox.mapboxsdk;

import android.content.Context;

/**
 * Keeps the application context and the access token given at start. Styles read their
 * documents from this context's assets.
 */
public final class Mapbox {

    private static Mapbox instance;
    private final Context context;
    private final String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        instance = new Mapbox(context.getApplicationContext(), accessToken);
        return instance;
    }

    public static Context getApplicationContext() {
        if (instance == null) {
            throw new IllegalStateException("Mapbox.getInstance(context, token) was not called");
        }
        return instance.context;
    }

    public static String getAccessToken() {
        return instance == null ? null : instance.accessToken;
    }
}
