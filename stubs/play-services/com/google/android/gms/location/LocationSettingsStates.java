// Stand-in for Google Play services (which needs the Google Play services app, absent here); hands on to android.location.LocationManager where it does work.
package com.google.android.gms.location;

import android.content.Intent;

public final class LocationSettingsStates {
    private LocationSettingsStates() {
    }

    /** Reads nothing from the intent (which may be null). */
    public static LocationSettingsStates fromIntent(Intent intent) {
        return new LocationSettingsStates();
    }
}
