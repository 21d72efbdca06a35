/*
 * Pairs a LiveNetworkMonitor with a CONNECTIVITY_ACTION receiver. The caller gets an online flag
 * on each connectivity broadcast and can also poll isOnline at any time. start registers the
 * receiver on the given context and stop unregisters it. Calls must be paired, because stop
 * without an earlier start makes unregisterReceiver throw.
 */
package com.evvilio.vehicletracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.evvilio.vehicletracker.utils.LiveNetworkMonitor;

/**
 * Tells its handler whether the device is online each time connectivity changes, between start()
 * and stop().
 */
public class NetworkManager {

    public interface NetworkHandler {
        void onNetworkUpdate(boolean isOnline);
    }

    private final Context context;
    private final NetworkHandler handler;
    private final LiveNetworkMonitor monitor;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores the broadcast's extras and asks the monitor again, so the handler sees the
            // active network's state at the time of delivery.
            handler.onNetworkUpdate(isOnline());
        }
    };

    public NetworkManager(Context context, NetworkHandler handler) {
        this.context = context;
        this.handler = handler;
        this.monitor = new LiveNetworkMonitor(context);
    }

    public boolean isOnline() {
        return monitor.isConnected();
    }

    public void start() {
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stop() {
        context.unregisterReceiver(receiver);
    }
}
