/*
 * RecentReports implements this callback so that it finishes itself when the dialog is
 * acknowledged.
 */
package com.evvilio.vehicletracker;

/**
 * Told when the OK button of a dialog from Utils.alertDialogFinish is pressed.
 */
public interface AlertDialogCallback {
    void onOKPressed();
}
