/*
 * Gson sets the private Message field by reflection; there is no setter.
 */
package com.evvilio.vehicletracker.model;

/**
 * A plain server answer, {"Message":"success"}.
 */
public class ResultResponse {
    private String Message;

    public String getMessage() {
        return Message;
    }
}
