/*
 * Runs as a started service that, for each start request, reads the "message" and "title" extras,
 * posts one high-priority notification that plays the raw sound resource appel as an alarm and
 * keeps repeating it, and then stops itself. On Android O and later the notification channel is
 * created only if it does not exist yet. Channel sound and importance are fixed once the channel
 * exists, so changing them here affects only fresh installs. Tapping the notification opens
 * DOMainActivity.
 */
package fr.quamevik.app.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;

public class DOAlarmReceiver extends Service {

    public static final int NOTIFICATION_ID = 5111;

    private final IBinder mBinder = new ServiceBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing extras give null, which leaves the notification without a title or text.
        String msg = intent.getStringExtra("message");
        String title = intent.getStringExtra("title");
        showNotification(msg, title);
        // If the process is killed after this returns, the system does not recreate the service
        // until another start request arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Lets a client bound in the same process reach this service instance through getService.
     */
    public class ServiceBinder extends Binder {

        DOAlarmReceiver getService() {
            return DOAlarmReceiver.this;
        }
    }

    private void showNotification(String msg, String title) {
        Intent intent;

        String NOTIFICATION_CHANNEL_ID = "quamevik-04";
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/"
                + R.raw.appel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The id of the channel.
            String id = NOTIFICATION_CHANNEL_ID;
            // The user-visible name of the channel.
            CharSequence name = "Quamevik";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // An existing channel is reused as is, so its original sound and importance stay in
            // force.
            NotificationChannel mChannel = mNotificationManager.getNotificationChannel(id);
            if (mChannel == null) {
                mChannel = new NotificationChannel(id, name, importance);
                mChannel.setLightColor(Color.BLUE);
                mChannel.enableVibration(true);
                // USAGE_ALARM plays the channel sound on the alarm stream rather than the
                // notification stream.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                mChannel.setSound(sound, audioAttributes);
                mNotificationManager.createNotificationChannel(mChannel);


            }
        }

        intent = new Intent(this, DOMainActivity.class);
        // Using the current time, cast to int, as the request code keeps each PendingIntent apart
        // from earlier ones for the same activity intent. FLAG_IMMUTABLE stops the receiver from
        // changing the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification;

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setSmallIcon(R.drawable.ic_stat_onesignal_default);
        // The builder sound applies before Android O, where there are no channels; on O and later
        // the channel sound set above is used.
        builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/"
                + R.raw.appel));
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        // On O and later a notification without a channel id is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        notification = builder.build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or the shade is
        // opened. The fixed id 1 means each call replaces the previous notification, including one
        // posted by DOAreaReceiver, which also uses id 1.
        notification.flags |= Notification.FLAG_INSISTENT;
        // Issue the notification
        mNotificationManager.notify(1, notification);

        // The notification outlives the service, so the service can stop as soon as the
        // synchronous post is done.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
    }
}
