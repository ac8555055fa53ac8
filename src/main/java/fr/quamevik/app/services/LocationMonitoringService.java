/*
 * Runs as a started foreground service that asks the fused location provider for high-accuracy
 * fixes and re-broadcasts each fix inside the app. onStartCommand registers a single
 * LocationCallback, replacing any earlier one, then posts the ongoing notification that keeps the
 * service in the foreground; onDestroy unregisters the callback. onLocationChanged flattens each
 * fix into strings, and sendMessageToUI sends them under ACTION_LOCATION_BROADCAST with the
 * EXTRA_* keys. Loss of availability goes through the same path as all "-1" values. Receivers must
 * register with LocalBroadcastManager, since nothing is sent system-wide.
 */
package fr.quamevik.app.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;

public class LocationMonitoringService extends Service {

    private static final String TAG = "LocationMonitoringService";

    /**
     * No separator is added, so the action is the fully qualified class name directly followed by
     * "LocationBroadcast", giving
     * "fr.quamevik.app.services.LocationMonitoringServiceLocationBroadcast"; receivers should use
     * this constant rather than retyping it.
     */
    public static final String ACTION_LOCATION_BROADCAST = LocationMonitoringService.class.getName() + "LocationBroadcast";

    public static final String EXTRA_LATITUDE = "extra_latitude";
    public static final String EXTRA_LONGITUDE = "extra_longitude";
    public static final String EXTRA_SPEED = "extra_speed";
    public static final String EXTRA_CAP = "extra_cap";
    public static final String EXTRA_ACCURACY = "extra_accuracy";

    /**
     * Created once per service instance and reconfigured with the same values on every
     * onStartCommand call.
     */
    LocationRequest mLocationRequest = LocationRequest.create();

    /**
     * Holds the currently registered callback so it can be removed both before re-registering and
     * in onDestroy; null means no updates are requested.
     */
    private LocationCallback mLocationCallback;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only driven through start
        // commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Asks for a fix about every 4000 ms but accepts them as often as every 2000 ms when
        // another source already produces them.
        mLocationRequest.setInterval(4000);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Either fine or coarse permission is enough. Without both, no updates are requested, but
        // the foreground notification below is still posted.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // onStartCommand runs again on every startService call, so the previous callback is
            // removed first. Without this each extra start would add another listener, and every
            // fix would be broadcast several times.
            if (mLocationCallback != null) {
                LocationServices.getFusedLocationProviderClient(LocationMonitoringService.this)
                        .removeLocationUpdates(mLocationCallback);
            }
            // Looper.myLooper() is the looper of the thread running onStartCommand, which for a
            // service is the main thread, so callbacks and the broadcasts they send run there.
            LocationServices.getFusedLocationProviderClient(LocationMonitoringService.this)
                    .requestLocationUpdates(mLocationRequest, mLocationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            // Only the most recent location of a result is forwarded; earlier ones
                            // in the same batch are dropped.
                            onLocationChanged(locationResult.getLastLocation());
                        }

                        @Override
                        public void onLocationAvailability(LocationAvailability locationAvailability) {
                            // Only the unavailable case is reported; regaining availability sends
                            // nothing until the next fix arrives.
                            if(!locationAvailability.isLocationAvailable()){
                                onErrorGPS();
                            }
                        }
                    },
                    Looper.myLooper());
        }

        // From Android O a notification must belong to a channel, so the channel is created before
        // the notification is built; the older branch builds one without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, DOMainActivity.class);
            notificationIntent.setAction("ACTION.MAIN_ACTION");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            String NOTIFICATION_CHANNEL_ID = "channel.quamevik.location";
            String channelName = "Quamevik Location";
            // Low importance, no sound, a private lockscreen view and no badge keep the permanent
            // notification quiet.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLightColor(Color.BLUE);
            chan.setSound(null,null);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            chan.setShowBadge(false);
            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                    .setSound(null)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentTitle(getString(R.string.Quamevik_continue_de_fonctionner_en_arriere_plan))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE))
                    .build();
            // Both branches use notification id 2, so the same notification slot is used whichever
            // branch runs. Tapping it opens DOMainActivity in a fresh task because of the NEW_TASK
            // and CLEAR_TASK flags.
            startForeground(2, notification);
        }else {
            Intent notificationIntent = new Intent(this, DOMainActivity.class);
            notificationIntent.setAction("ACTION.MAIN_ACTION");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher);

            Notification notification = new NotificationCompat.Builder(this)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .build();
            startForeground(2,
                    notification);
        }
        // START_STICKY asks the system to recreate the service after killing it; the intent is not
        // read, so a restart with a null intent follows the same path.
        return START_STICKY;
    }

    // Intentionally does nothing; the foreground notification is set up in onStartCommand.
    public void startForeground(){
    }

    @Override
    public void onDestroy() {
        if (mLocationCallback != null) {
            // Stops the provider from calling back into a destroyed service; clearing the field
            // keeps a later onStartCommand from trying to remove it again.
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(mLocationCallback);
            mLocationCallback = null;
        }
        super.onDestroy();
    }

    public void onLocationChanged(Location location) {
        // A null location is ignored rather than broadcast.
        if(location != null){
            String latitude = String.valueOf(location.getLatitude());
            String longitude = String.valueOf(location.getLongitude());
            String speed = String.valueOf(location.getSpeed());
            String cap = String.valueOf(location.getBearing());
            // Every value is sent as a String from String.valueOf, so receivers must parse it
            // back; a latitude of 48.5 arrives as "48.5". As Location reports them, speed is in
            // metres per second, bearing ("cap") in degrees and accuracy in metres.
            sendMessageToUI(latitude, longitude, speed, cap, String.valueOf(location.getAccuracy()));
        }
    }

    /**
     * "-1" in all the extras is how receivers learn that location is unavailable.
     */
    public void onErrorGPS(){
        sendMessageToUI("-1", "-1", "-1", "-1", "-1");
    }

    /**
     * Builds a fresh Intent per call and delivers it through LocalBroadcastManager, so only
     * receivers registered in this app's process see it.
     */
    private void sendMessageToUI(String latitude, String longitude, String speed, String cap, String accuracy) {

        Intent intent = new Intent(ACTION_LOCATION_BROADCAST);
        intent.putExtra(EXTRA_LATITUDE, latitude);
        intent.putExtra(EXTRA_LONGITUDE, longitude);
        intent.putExtra(EXTRA_SPEED, speed);
        intent.putExtra(EXTRA_CAP, cap);
        intent.putExtra(EXTRA_ACCURACY, accuracy);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
