// Stand-in for Google Play services (which needs the Google Play services app, absent here); hands on to android.location.LocationManager where it does work.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers each listener with LocationManager for every enabled provider among GPS and network,
 * delivering fixes on the main thread. One shared instance holds the listeners, so updates can be
 * removed through a different client than the one that requested them.
 */
public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    /** A listener already registered keeps its forwarder, so LocationManager replaces its request. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        android.location.LocationListener forwarder = listeners.get(listener);
        if (forwarder == null) {
            forwarder = new Forwarder(listener);
            listeners.put(listener, forwarder);
        }
        // The client's connection state is never checked, unlike Play services, which throws
        // IllegalStateException when the client is not connected.
        LocationManager manager = locationManager(client);
        // Only providers enabled at the time of the call are registered, so one switched on later
        // gets no request, and with none enabled the listener gets nothing and no error.
        for (String provider : PROVIDERS) {
            if (manager.isProviderEnabled(provider)) {
                // Both providers feed the same listener, so fixes from GPS and network arrive
                // separately instead of fused into one stream.
                manager.requestLocationUpdates(provider, request.interval, 0, forwarder, Looper.getMainLooper());
            }
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = listeners.remove(listener);
        if (forwarder != null) {
            locationManager(client).removeUpdates(forwarder);
        }
    }

    /** Taken from the application context so every client reaches the same LocationManager. */
    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /** Implements all four methods: before Android 11 none of them has a default. */
    private static final class Forwarder implements android.location.LocationListener {
        private final LocationListener listener;

        Forwarder(LocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
