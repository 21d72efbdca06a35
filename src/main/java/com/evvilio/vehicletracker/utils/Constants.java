/*
 * Holds static endpoint and token strings, plus a mutable, process-wide isStoppedManualy flag that
 * starts false.
 */
package com.evvilio.vehicletracker.utils;

public class Constants {

    public static final String ip = "http://203.0.113.10/Tracker/Tracker.asmx";
    public static final String token = "YOUR_API_TOKEN";

    public static boolean isStoppedManualy = false;
}
