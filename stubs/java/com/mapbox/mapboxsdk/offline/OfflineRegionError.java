// Stand-in for the Mapbox Maps SDK class OfflineRegionError (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.offline;

/** A download error of an offline region (the stand-in's downloads do not fail). */
public class OfflineRegionError {

    private final String reason;
    private final String message;

    OfflineRegionError(String reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }
}
