/*
 * Public fields named after the JSON keys, so Gson fills them by name. IsActive takes a JSON
 * boolean.
 */
package com.evvilio.vehicletracker.model;

/**
 * One question of the report form, as getReportParametersNew returns it.
 */
public class ReportParameters {
    public String CategoryID;
    public String Category;
    public String ReportingParameterID;
    public String ParameterDescription;
    public boolean IsActive;
}
