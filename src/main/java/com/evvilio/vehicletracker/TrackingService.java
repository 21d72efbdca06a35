/*
 * A started service that sends one location report for each start command. onStartCommand takes a
 * fix from the intent. Failing that, it uses getLastKnownLocation, which scans the enabled
 * providers for the most recent fix, and nothing is sent when there is no fix at all.
 * updateLocation gathers the battery level, a geocoded address, the time and the saved status
 * flag, then enqueues UpdateLocation and logs the outcome to StatusActivity.
 */
package com.evvilio.vehicletracker;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.evvilio.vehicletracker.retrofit.PeopleTrackerService;
import com.evvilio.vehicletracker.utils.Constants;
import com.evvilio.vehicletracker.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reports a fix to the server: the one in the "location" extra (the first fix after tracking
 * starts), or the newest last-known fix when the alarm starts it without one.
 */
public class TrackingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like one without the extra.
        Location location = intent == null ? null : (Location) intent.getParcelableExtra("location");
        if (location == null) {
            location = getLastKnownLocation();
        }
        if (location != null) {
            updateLocation(location);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location newest = null;
        try {
            // getProviders(true) lists only enabled providers. Fixes are compared by getTime, so a
            // network fix a minute old beats a GPS fix an hour old.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            // Without location permission, getLastKnownLocation throws. The loop stops, and the
            // newest fix found so far is returned.
            e.printStackTrace();
        }
        return newest;
    }

    private void updateLocation(final Location location) {
        PeopleTrackerService service = Utils.createService();
        if (service == null) {
            return;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last
        // battery intent without subscribing. With no intent, the level is "".
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_LEVEL is the raw level, not scaled by EXTRA_SCALE. A missing extra gives "-1".
        String batteryLevel = battery == null ? "" : String.valueOf(battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
        final String latLong = location.getLatitude() + "," + location.getLongitude();
        // Every value is sent as a string. latLongtoAddress runs the Geocoder on the thread
        // running onStartCommand, before the request is queued.
        Call<String> call = service.UpdateLocation(Constants.token,
                sharedPreferences.getString("DeviceID", "-1"),
                String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
                String.valueOf(location.getAltitude()), String.valueOf(location.getSpeed()),
                String.valueOf(location.getBearing()), batteryLevel,
                Utils.latLongtoAddress(this, location.getLatitude(), location.getLongitude()),
                location.getProvider(), Utils.getCurrentDate(),
                String.valueOf(sharedPreferences.getBoolean(MainActivity.KEY_STATUS, false)),
                Utils.getAndroidID(this));
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A report counts as accepted only when a 2xx body contains "success" somewhere.
                // Any other reply is logged as not accepted.
                if (response.isSuccessful() && response.body() != null && response.body().contains("success")) {
                    StatusActivity.addMessage("Location sent: " + latLong);
                } else {
                    StatusActivity.addMessage("Location not accepted: " + latLong);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                StatusActivity.addMessage("Location not sent: " + t.getMessage());
            }
        });
    }
}
