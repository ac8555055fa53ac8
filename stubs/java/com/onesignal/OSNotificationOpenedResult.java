// Stand-in for the OneSignal push SDK's OSNotificationOpenedResult (not served).
package com.onesignal;

/** The user's tap on a notification. */
public class OSNotificationOpenedResult {
    private final OSNotification notification;

    OSNotificationOpenedResult(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }
}
