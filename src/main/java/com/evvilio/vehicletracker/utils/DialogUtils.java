/*
 * The caller keeps the returned dialog and must dismiss it on every outcome, as RecentReports does
 * in both callbacks.
 */
package com.evvilio.vehicletracker.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtils {

    /**
     * Shows a progress dialog that only its caller can close.
     */
    public static ProgressDialog showProgressDialog(Context context, String message) {
        ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage(message);
        pd.setCancelable(false);
        pd.show();
        return pd;
    }
}
