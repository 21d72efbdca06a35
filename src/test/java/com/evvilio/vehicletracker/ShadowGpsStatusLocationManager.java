/*
 * Robolectric shadow of LocationManager that accepts GpsStatus listeners and keeps them in a set.
 * Tests can then check that an activity adds itself as a listener and removes itself again.
 */
package com.evvilio.vehicletracker;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Robolectric refuses GpsStatus listeners above API 30 whatever the target; Android keeps them
 * for apps targeting 30 or lower, as this one does.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
    /**
     * Adding the same listener twice keeps one entry, and removing one that is not present does
     * nothing.
     */
    final Set<GpsStatus.Listener> listeners = new HashSet<>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        listeners.add(listener);
        // Returning true reports that the listener was added.
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        listeners.remove(listener);
    }
}
