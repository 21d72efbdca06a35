// Stand-in for Google Play services (which needs the Google Play services app, absent here); hands on to android.location.LocationManager where it does work.
package com.google.android.gms.common.api;

/** Marker for an API added to a client; carries nothing. */
public final class Api<O> {
}
