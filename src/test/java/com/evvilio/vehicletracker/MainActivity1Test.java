/*
 * Tests MainActivity1 end to end, from connecting and registering through to sending location
 * fixes and reports. It also covers the location permission answers, the location-settings
 * resolution and the upgrade path into DownloadActivity. register grants permissions and fills
 * both dialogs, and the tests then wait on server records, preferences or dialogs. Robolectric
 * does not run started services or downloads by itself, so tests rebuild TrackingService from the
 * captured intents. They also drive DownloadManager state through its shadow and send the
 * completion broadcast by hand.
 */
package com.evvilio.vehicletracker;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;


import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity1: fused location, the permission and settings checks, and the upgrade download.
 */
public class MainActivity1Test extends TrackerTestBase {
    /**
     * Shared by all tests so that permissions, started services and location state are checked on
     * the same application the activities use.
     */
    final Application application = RuntimeEnvironment.getApplication();
    final LocationManager locationManager = application.getSystemService(LocationManager.class);

    /** Builds MainActivity1 with location and phone permissions granted and registers through it. */
    ActivityController<MainActivity1> register(String number) throws InterruptedException {
        // Granting permissions before setup lets the activity skip its permission request and go
        // straight to the connect dialog.
        shadowOf(application).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_PHONE_STATE);
        ActivityController<MainActivity1> controller = Robolectric.buildActivity(MainActivity1.class).setup();
        final MainActivity1 activity = controller.get();
        // Waits for the connect dialog to appear instead of assuming it exists as soon as setup
        // returns.
        idleUntil(() -> activity.dialogIP != null && activity.dialogIP.isShowing());
        type(activity.dialogIP, R.id.etIP, address);
        click(activity.dialogIP, R.id.btnConnect);
        idleUntil(() -> activity.dialogRegister != null && activity.dialogRegister.isShowing());
        type(activity.dialogRegister, R.id.etMobileNumber, number);
        click(activity.dialogRegister, R.id.btnOK);
        // Returns without waiting for the server's answer, so each caller waits for the outcome it
        // expects, success or refusal.
        return controller;
    }

    @Test
    public void connectsRegistersAndReportsAFixOnceTrackingIsOn() throws Exception {
        final MainActivity1 activity = register(NUMBER).get();
        // The URL-fetched flag is set after the device summary, so both must hold before the
        // switch is turned on.
        idleUntil(() -> NUMBER.equals(activity.findPreference(MainActivity1.KEY_DEVICE).getSummary())
                && prefs().getBoolean(MainActivity1.KEY_URL_FETCHED, false));
        assertTrue(recorded("registered " + NUMBER + " as DeviceID 1 for android-1"));

        activity.switchStatus.setChecked(true);
        // Turning tracking on must register a location listener before a fix can be delivered.
        idleUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(77.25);
        shadowOf(locationManager).simulateLocation(fix);
        // The activity passes the fix to TrackingService as a location extra; other started
        // services are ignored.
        idleUntil(() -> shadowOf(application).getAllStartedServices().stream()
                .anyMatch(intent -> intent.hasExtra("location")));
        Intent start = shadowOf(application).getAllStartedServices().stream()
                .filter(intent -> intent.hasExtra("location")).findFirst().get();
        // Robolectric only records startService calls, so the service is built from the captured
        // intent and given start id 1.
        Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1);
        idleUntil(() -> recorded("location from DeviceID 1: 12.5,77.25"));
        activity.switchStatus.setChecked(false);
        // Turning tracking off must remove the location listener again.
        idleUntil(() -> shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void reportWithNoParametersSaysSoAndEndsTheRequest() throws Exception {
        // The category line is replaced with an empty value, so the server returns no report
        // parameters.
        restartServerWith(CATEGORY_1, "category.1=");
        final MainActivity1 activity = register(NUMBER).get();
        idleUntil(() -> NUMBER.equals(activity.findPreference(MainActivity1.KEY_DEVICE).getSummary()) && !busy());
        activity.switchStatus.setChecked(true);
        idleUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty() && !busy());
        // A fix at the default 0,0 is enough; the report only needs some location to be present.
        shadowOf(locationManager).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        // The report menu is clicked only once the activity holds a location.
        idleUntil(() -> activity.location != null);
        shadowOf(activity).clickMenuItem(R.id.item_send_report_message);
        idleUntil(() -> "No Report parameters found".equals(ShadowToast.getTextOfLatestToast()) && !busy());
        // The report request flag must be cleared, or later report requests would be treated as
        // still in progress.
        assertFalse(activity.isSendReport);
    }

    @Test
    public void startAsksForLocationPermissionAndLocationSettings() throws Exception {
        final MainActivity1 activity = Robolectric.buildActivity(MainActivity1.class).setup().get();
        // With no permissions granted, startup requests them; the request code and names are
        // reused for every answer below.
        idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        // Denying every permission shows the explanation alert instead of moving on.
        idleUntil(() -> alertText().equals(activity.getString(R.string.location_permission_denied_explanation)));

        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // The same request answered with grants moves on to the connect dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idleUntil(() -> activity.dialogIP != null && activity.dialogIP.isShowing());

        // Location off: the settings check asks to resolve them; coming back with OK goes on to
        // register with the address already validated.
        shadowOf(application).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_PHONE_STATE);
        // A stored, validated address makes the next activity go to registration instead of the
        // connect dialog.
        prefs().edit().putString(MainActivity1.KEY_ADDRESS, address).putBoolean(MainActivity1.KEY_VALID_URL, true).apply();
        // With both providers off, the settings check fails and the activity opens the location
        // source settings screen for a result.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        final MainActivity1 off = Robolectric.buildActivity(MainActivity1.class).setup().get();
        idleUntil(() -> {
            ShadowActivity.IntentForResult started = shadowOf(off).peekNextStartedActivityForResult();
            return started != null && Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(started.intent.getAction());
        });
        // Returning RESULT_OK from that screen counts as resolved.
        shadowOf(off).receiveResult(shadowOf(off).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idleUntil(() -> off.dialogRegister != null && off.dialogRegister.isShowing());
        // The location permission granted goes on to register in the same way.
        final Dialog first = off.dialogRegister;
        // The first register dialog is dismissed so the next check can only pass on a new dialog
        // built by the permission callback.
        first.dismiss();
        off.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idleUntil(() -> off.dialogRegister != first && off.dialogRegister.isShowing());
    }

    @Test
    public void upgradeErrorOpensDownloadWhichEnqueuesTheApkFromTheServer() throws Exception {
        // Swapping upgrade=false for upgrade=true in the data file makes the server's refusal
        // carry an upgrade flag.
        restartServerWith("upgrade=false", "upgrade=true");
        ActivityController<MainActivity1> controller = register("5550000000");
        final MainActivity1 activity = controller.get();
        idleUntil(() -> alertText().equals("Mobile number 5550000000 is not registered"));
        // With the upgrade flag set, OK on the refusal alert finishes the activity and starts
        // DownloadActivity.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
        // The registering activity is destroyed so that only DownloadActivity's receivers stay
        // active.
        controller.pause().stop().destroy();

        // With external storage removed, DownloadActivity finishes during setup and enqueues
        // nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The same intent is reused, so the next build gets identical extras.
        assertTrue(Robolectric.buildActivity(DownloadActivity.class, next).setup().get().isFinishing());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(application).grantPermissions(WRITE_EXTERNAL_STORAGE);
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, next).setup().get();
        ShadowDownloadManager downloads = shadowOf(application.getSystemService(DownloadManager.class));
        // Exactly one download is enqueued: the first build finished before creating a request.
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0); // the shadow numbers downloads from 0
        // The APK URL is built from the stored address plus /Tracker/PeopleTracker.apk.
        assertEquals("http://" + address + "/Tracker/PeopleTracker.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/download/PeopleTracker/PeopleTracker.apk"));

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Download id 0 matches the first request in the shadow, so the activity treats this
        // broadcast as its own download.
        application.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idleUntil(download::isFinishing);
        // On success the activity finishes and starts an install intent typed as an Android
        // package archive.
        assertEquals("application/vnd.android.package-archive", shadowOf(download).getNextStartedActivity().getType());
    }
}
