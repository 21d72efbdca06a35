// Stand-in for Google Play services (which needs the Google Play services app, absent here); hands on to android.location.LocationManager where it does work.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

public class ResolvableApiException extends ApiException {

    public ResolvableApiException(int statusCode) {
        super(statusCode);
    }

    /** Opens the system location settings; the return arrives in onActivityResult under requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Never throws SendIntentException here; Play services instead starts the resolution
        // PendingIntent held in its Status, which shows a dialog rather than the settings screen.
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
