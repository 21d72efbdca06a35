/*
 * Field names match the JSON keys exactly. RefreshTimeInterval is held as a string, not a number.
 */
package com.evvilio.vehicletracker.model;

/**
 * The registered user as getUserDetailsWithMobileDeviceIDNew returns it; kept in preferences as
 * JSON.
 */
public class UserDetails {
    public String DeviceID;
    public String DeviceNo;
    public String PersonName;
    public String CategoryID;
    public String Category;
    public String RefreshTimeInterval;
}
