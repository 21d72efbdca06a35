/*
 * Runs each time the tracking alarm fires. It starts TrackingService to send one fix, then on
 * Android M and later arms the next alarm itself, using the interval in seconds that is saved in
 * preferences.
 */
package com.evvilio.vehicletracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Reports the location each time the tracking alarm fires. From Android M on the alarm fires
 * once, so the next one is set here with the same request code and intent, which cancelAlarm
 * still cancels.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, TrackingService.class));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The interval is saved as a string of seconds, so "60" becomes 60000 ms. If the value
            // is missing or not a number, parseLong throws and no further alarm is set.
            long interval = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(MainActivity.KEY_INTERVAL, null)) * 1000;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                    new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // setAlarmClock fires at an exact wall-clock time, now plus the interval. The same
            // PendingIntent serves as both the show intent and the operation.
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + interval,
                    pendingIntent), pendingIntent);
        }
    }
}
