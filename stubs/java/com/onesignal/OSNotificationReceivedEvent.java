// Stand-in for the OneSignal push SDK's OSNotificationReceivedEvent (not served).
package com.onesignal;

/** A push arriving while the app is in the foreground. */
public class OSNotificationReceivedEvent {
    private final OSNotification notification;

    OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }
}
