// Stand-in for Google Play services (which needs the Google Play services app, absent here); hands on to android.location.LocationManager where it does work.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    /**
     * Built from a bare status code here, while the Play services class is built from a Status
     * object.
     */
    public ApiException(int statusCode) {
        super("Status code " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
