package com.evvilio.vehicletracker.utils;

/**
 * Interface for a class that tells you if the device is connected to the network.
 */
public interface NetworkMonitor {

    /**
     * Returns true if this device is connected to the network.
     */
    boolean isConnected();
}
