// Stand-in for the OneSignal push SDK's OneSignal (not served).
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's registration, handlers and tags are kept in memory; pushes arrive through
 * deliverNotification, called by a launcher or a test in place of the push server.
 */
public class OneSignal {

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public interface OSNotificationWillShowInForegroundHandler {
        void notificationWillShowInForeground(OSNotificationReceivedEvent notificationReceivedEvent);
    }

    private static Context appContext;
    private static String appId;
    private static OSNotificationOpenedHandler openedHandler;
    private static OSNotificationWillShowInForegroundHandler willShowHandler;
    private static final Map<String, String> tags = new HashMap<>();

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    public static void setNotificationWillShowInForegroundHandler(OSNotificationWillShowInForegroundHandler handler) {
        willShowHandler = handler;
    }

    /** There is no system prompt to show here; pushes come only through deliverNotification. */
    public static void promptForPushNotifications() {
    }

    /** An empty value deletes the tag, as on the push server. */
    public static void sendTag(String key, String value) {
        if (value == null || value.isEmpty()) {
            tags.remove(key);
        } else {
            tags.put(key, value);
        }
    }

    /** The tags this device has sent, as the push server would hold them. */
    public static Map<String, String> getTags() {
        return Collections.unmodifiableMap(new HashMap<>(tags));
    }

    /**
     * For launchers and tests: a push with this additional data reaches the app. opened=false is a
     * push arriving while the app is in the foreground (the will-show handler runs); opened=true is
     * the user tapping the notification (the opened handler runs). Returns false when the app has
     * not initialised the SDK with an app id or has no handler for that case.
     */
    public static boolean deliverNotification(JSONObject additionalData, boolean opened) {
        if (appContext == null || appId == null) {
            return false;
        }
        OSNotification notification = new OSNotification(additionalData);
        if (opened && openedHandler != null) {
            openedHandler.notificationOpened(new OSNotificationOpenedResult(notification));
            return true;
        }
        if (!opened && willShowHandler != null) {
            willShowHandler.notificationWillShowInForeground(new OSNotificationReceivedEvent(notification));
            return true;
        }
        return false;
    }
}
