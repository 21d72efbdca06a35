/*
 * Implements NetworkMonitor by asking the system on every call rather than caching, so it reflects
 * changes as soon as the platform does.
 */
package com.evvilio.vehicletracker.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the ConnectivityManager whether the active network is connected.
 */
public class LiveNetworkMonitor implements NetworkMonitor {
    private final Context context;

    public LiveNetworkMonitor(Context context) {
        // Keeps the application context so that holding the monitor does not retain an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network counts as offline, and so does one that is still connecting.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
