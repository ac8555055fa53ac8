// Stand-in for Google Play services' LocationRequest (needs the Google Play services app).
package com.google.android.gms.location;

/** The update interval and the priority, which picks the LocationManager provider. */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;
    int priority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** LocationManager never delivers faster than the interval, so a lower bound below it changes nothing. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int newPriority) {
        priority = newPriority;
        return this;
    }
}
