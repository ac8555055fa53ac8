// Stand-in for Google Play services' LocationResult (needs the Google Play services app).
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/** One batch of fixes. */
public class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /** The newest fix of the batch. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
