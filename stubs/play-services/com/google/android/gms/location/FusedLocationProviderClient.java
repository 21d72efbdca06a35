// Stand-in for Google Play services (which needs the Google Play services app, absent here); hands on to android.location.LocationManager where it does work.
package com.google.android.gms.location;

/** Only declared as a field type by the app; never created. */
public class FusedLocationProviderClient {
}
