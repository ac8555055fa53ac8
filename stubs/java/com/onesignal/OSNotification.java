// Stand-in for the OneSignal push SDK's OSNotification (not served).
package com.onesignal;

import org.json.JSONObject;

/** A received push: its additional data. */
public class OSNotification {
    private final JSONObject additionalData;

    OSNotification(JSONObject additionalData) {
        this.additionalData = additionalData;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }
}
