// Stand-in for Google Play services (which needs the Google Play services app, absent here); hands on to android.location.LocationManager where it does work.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;

    /** LocationManager takes no priority; the value is accepted and not used. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /** Handed to LocationManager as the minimum time between updates. */
    public LocationRequest setInterval(long millis) {
        // A negative interval is stored as is; Play services throws IllegalArgumentException for
        // it.
        interval = millis;
        return this;
    }

    /** LocationManager takes no fastest interval; the value is accepted and not used. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
