// Stand-in for Google Play services' LocationServices (needs the Google Play services app).
package com.google.android.gms.location;

import android.content.Context;

/** The client it gives works on LocationManager. */
public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
