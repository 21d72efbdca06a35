/*
 * A bound-less service whose only job is to be running when the task is removed, so that it can
 * log that event.
 */
package com.evvilio.vehicletracker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Notes on the Status screen when the app is swiped away from the recent apps.
 */
public class ClearFromRecentsService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate it after killing it. Its work
        // happens only in onTaskRemoved.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        StatusActivity.addMessage("App removed from recent apps");
        stopSelf();
    }
}
