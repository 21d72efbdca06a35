/*
 * An enum singleton that holds one process-wide flag, isLocationNew, which starts false and
 * changes only through setLocationNew.
 */
package com.evvilio.vehicletracker.utils;

public enum AppState {
    INSTANCE ;
    private boolean isLocationNew = false;
    /**
     * @return status of location is new compared with old lat long values
     */
    public boolean isLocationNew() {
        return isLocationNew;
    }

    /**
     * @param locationNew update the location new bit manually
     */
    public void setLocationNew(boolean locationNew) {
        isLocationNew = locationNew;
    }
}
