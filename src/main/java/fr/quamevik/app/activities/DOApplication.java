/*
 * Sets up process-wide services when the app starts and turns OneSignal push notifications into
 * launches of DOMainActivity. Both handlers read the notification's additional data and, only when
 * it is present, start DOMainActivity with the extras "type" and "value" and an "action" of "ok"
 * for an opened notification or "show" for one received in the foreground. Notification runs
 * nothing in the background and, on completion, passes its type and value to
 * mainActivity.pushMessageReceive, so mainActivity must be assigned before it runs.
 */
package fr.quamevik.app.activities;

import android.app.Application;
import android.content.Intent;

import com.mapbox.mapboxsdk.Mapbox;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.webservices.DOWebServicesConstantes;

import org.json.JSONObject;

/**
 * Initializes Mapbox, OneSignal and the image folders once per process, before any activity
 * starts. mainActivity is not set here; Notification reads it.
 */
public class DOApplication extends Application {
    public DOMainActivity mainActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        Mapbox.getInstance(this, "YOUR_MAPBOX_ACCESS_TOKEN");
        // The image folders are derived at runtime from the app's private data directory, for
        // example dataDir plus "/bathy_images", and are stored in shared static fields.
        DOWebServicesConstantes.IMAGES_DIRECTORY_BATHY = getApplicationInfo().dataDir + "/bathy_images";
        DOWebServicesConstantes.IMAGES_DIRECTORY_SHOM = getApplicationInfo().dataDir + "/shom_images";

        // OneSignal Initialization
        OneSignal.initWithContext(this);
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");

        // Method for listening for notification opens.
        OneSignal.setNotificationOpenedHandler(new ExampleNotificationOpenedHandler());

        // Foreground notifications go through the same extraction as opened ones and differ only
        // in the "action" extra.
        OneSignal.setNotificationWillShowInForegroundHandler(new ExampleNotificationShowdHandler());

        OneSignal.promptForPushNotifications();

    }

    class ExampleNotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenedResult result) {
            OSNotification notification = result.getNotification();
            JSONObject data = notification.getAdditionalData();

            System.out.println("LOCGLEM pushMessage ExampleNotificationOpenedHandler");

            if (data != null) {
                // optString with a null fallback yields null when the key is absent, so a payload
                // without "type" or "value" still launches the activity, with null extras.
                String type = data.optString("type", null);

                Intent intent2 = new Intent(getApplicationContext(), DOMainActivity.class);
                // NEW_TASK is required because the Intent is started from the Application context
                // rather than an Activity, and REORDER_TO_FRONT brings an existing DOMainActivity
                // forward instead of stacking a new one.
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent2.putExtra("type", type);
                intent2.putExtra("action", "ok");
                intent2.putExtra("value", data.optString("value", null));
                startActivity(intent2);
            }

        }
    }

    class ExampleNotificationShowdHandler implements OneSignal.OSNotificationWillShowInForegroundHandler {
        @Override
        public void notificationWillShowInForeground(OSNotificationReceivedEvent notification) {
            OSNotification localNotification = notification.getNotification();
            JSONObject data = localNotification.getAdditionalData();

            System.out.println("LOCGLEM pushMessage ExampleNotificationOpenedHandler");

            if (data != null) {
                String type = data.optString("type", null);

                Intent intent2 = new Intent(getApplicationContext(), DOMainActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent2.putExtra("type", type);
                intent2.putExtra("action", "show");
                intent2.putExtra("value", data.optString("value", null));
                startActivity(intent2);
            }

        }
    }

    public class Notification extends DOAsyncTask {
        public String type;
        public String value;
        @Override
        protected Void doInBackground(Void... arg0) {
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            mainActivity.pushMessageReceive(type, value);
        }
    }


}
