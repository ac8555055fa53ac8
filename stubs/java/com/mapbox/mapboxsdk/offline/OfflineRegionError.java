// Stand-in for the Mapbox Maps SDK class OfflineRegionError (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.offline;

/** A download error of an offline region (the stand-in's downloads do not fail). */
public class OfflineRegionError {

    private final String message;

    OfflineRegionError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
