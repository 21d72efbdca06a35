/*
 * Reports confirm and cancel separately, unlike the one-button AlertDialogCallback.
 */
package com.evvilio.vehicletracker.interfaces;

/**
 * Told which button of a two-button dialog was pressed.
 */
public interface AlertDialogCallback2 {
    void OKPressed();

    void CancelPressed();
}
