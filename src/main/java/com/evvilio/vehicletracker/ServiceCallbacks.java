/*
 * A single no-argument request; the implementer decides what a reset does.
 */
package com.evvilio.vehicletracker;

/**
 * What a service may ask of the settings screen.
 */
public interface ServiceCallbacks {
    void resetApp();
}
