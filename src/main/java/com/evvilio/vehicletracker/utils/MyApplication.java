/*
 * A process-wide singleton. Android creates it before any activity or service, and onCreate stores
 * it in instance for static access. Its fields live only in memory and reset when the process
 * restarts.
 */
package com.evvilio.vehicletracker.utils;

import android.app.Application;
import android.location.Location;

/**
 * Holds what the screens share: the latest fix and whether the server asked for an upgrade.
 */
public class MyApplication extends Application {
    /**
     * Null until onCreate runs. Utils.createService reads preferences through it.
     */
    private static MyApplication instance;
    private Location currentLocation;
    private boolean upgrade;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public boolean isUpgrade() {
        return upgrade;
    }

    public void setUpgrade(boolean upgrade) {
        this.upgrade = upgrade;
    }
}
