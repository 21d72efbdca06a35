// Stand-in for Google Play services (which needs the Google Play services app, absent here); hands on to android.location.LocationManager where it does work.
package com.google.android.gms.common;

/** Only used as a callback parameter type; never created here. */
public final class ConnectionResult {
}
