/*
 * A plain value object that mirrors one row of the messages table in DatabaseHelper. The
 * constructor takes every column except the id. The id stays 0 until DatabaseHelper sets it after
 * an insert or a select. All other fields are fixed at construction, and only getters are exposed.
 */
package com.evvilio.vehicletracker.model;

/**
 * A daily message (DR "0") or a report (DR "1") waiting in the database to be sent.
 */
public class Message {
    /**
     * 0 means not stored yet. AUTOINCREMENT rowids start at 1, so a stored message never has 0.
     */
    private long id;
    private String token;
    private String deviceID;
    private String messageDescription;
    private double latitude;
    private double longitude;
    private String reportedFrom;
    private String reportedDateTime;
    /**
     * Held as text because the dr column is TEXT, so compare it with equals, not ==.
     */
    private String DR;

    public Message(String token, String deviceID, String messageDescription, double latitude,
                   double longitude, String reportedFrom, String reportedDateTime, String DR) {
        this.token = token;
        this.deviceID = deviceID;
        this.messageDescription = messageDescription;
        this.latitude = latitude;
        this.longitude = longitude;
        this.reportedFrom = reportedFrom;
        this.reportedDateTime = reportedDateTime;
        this.DR = DR;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getMessageDescription() {
        return messageDescription;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getReportedFrom() {
        return reportedFrom;
    }

    public String getReportedDateTime() {
        return reportedDateTime;
    }

    public String getDR() {
        return DR;
    }
}
