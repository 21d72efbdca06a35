/*
 * Base for the app tests. Before each test it starts a TrackerServer on a free local port and sets
 * ANDROID_ID to android-1, and after each test it stops the server. Tests check results through
 * the server's records, the default SharedPreferences and the latest dialog. idleUntil is the
 * common wait: it runs the main looper and polls until the work the app hands to other threads
 * shows up. connectAndRegister and tracking build on each other to reach a registered activity
 * that is tracking.
 */
package com.evvilio.vehicletracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import trackerserver.TrackerServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the tracker server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestBase {
    /**
     * The mobile number the data file accepts as registered.
     */
    static final String NUMBER = "9876543210";
    TrackerServer server;
    String address;

    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    static final String DATA = "stubs/tracker-server/tracker-data.properties";
    /**
     * The exact line restartServerWith searches for; any change in the data file would make the
     * replacement do nothing.
     */
    static final String CATEGORY_1 = "category.1=Fuel level;Tyre pressure;Load delivered";

    @Before
    public void startServer() throws Exception {
        startServer(DATA);
        // Registration records name this ID, and changing it makes the server treat the device as
        // unregistered.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "android-1");
    }

    void startServer(String dataFile) throws Exception {
        int port;
        // A socket on port 0 gets a free port from the system and is closed so TrackerServer can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = TrackerServer.start(port, dataFile);
        // No scheme is included, because this is exactly what a user types into the connect
        // dialog.
        address = "localhost:" + port;
    }

    /** Restarts the stand-in on a copy of its data file with one setting changed. */
    void restartServerWith(String setting, String changed) throws Exception {
        // The running server is stopped first; startServer then picks a new port and replaces
        // address, so activities must be built after this call.
        server.stop();
        Path data = Files.createTempFile("tracker-data", ".properties");
        data.toFile().deleteOnExit();
        // Every occurrence of setting is replaced; if it is absent, the copy is identical and the
        // test runs on the default data.
        Files.write(data, new String(Files.readAllBytes(Paths.get(DATA)), UTF_8).replace(setting, changed).getBytes(UTF_8));
        startServer(data.toString());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give about ten seconds, plus the time spent idling.
        for (int i = 0; i < 500; i++) {
            // Idling before each check runs the main-thread callbacks that background work has
            // posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    boolean recorded(String text) {
        // A substring match on any record line, so short phrases match longer log lines.
        return server.records().stream().anyMatch(line -> line.contains(text));
    }

    static void type(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    static void click(Dialog dialog, int button) {
        ((Button) dialog.findViewById(button)).performClick();
    }

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String alertText() {
        AlertDialog alert = alert();
        // A missing or hidden alert yields "", so equality checks simply keep failing until the
        // expected alert shows.
        return alert != null && alert.isShowing() ? shadowOf(alert).getMessage().toString() : "";
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Connects MainActivity to the stand-in and registers NUMBER, typed by hand. */
    MainActivity connectAndRegister() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        type(activity.dialogIP, R.id.etIP, address);
        click(activity.dialogIP, R.id.btnConnect);
        idleUntil(() -> activity.dialogRegister != null && activity.dialogRegister.isShowing());
        type(activity.dialogRegister, R.id.etMobileNumber, NUMBER);
        click(activity.dialogRegister, R.id.btnOK);
        // Also waits for the progress dialog to close, so callers start from a settled screen.
        idleUntil(() -> NUMBER.equals(activity.findPreference(MainActivity.KEY_DEVICE).getSummary()) && !busy());
        return activity;
    }

    /** Whether the newest dialog is a progress dialog still showing. */
    static boolean busy() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only the newest dialog is looked at, so an older progress dialog hidden under another
        // dialog does not count.
        return latest instanceof ProgressDialog && latest.isShowing();
    }

    /** A registered MainActivity with a GPS fix and tracking on. */
    MainActivity tracking() throws Exception {
        MainActivity activity = connectAndRegister();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        // Stamping the fix with the current time marks it as fresh.
        fix.setTime(System.currentTimeMillis());
        // The fix is delivered before the switch is turned on.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ((SwitchPreference) activity.findPreference(MainActivity.KEY_STATUS)).setChecked(true);
        // The server records this log once tracking has started.
        idleUntil(() -> recorded("Location updates started Tracker is on? true"));
        return activity;
    }

    static Dialog sendDailyMessage(MainActivity activity, String text) {
        // The menu item opens the compose dialog on the spot, so the latest dialog is that dialog.
        shadowOf(activity).clickMenuItem(R.id.item_send_daily_message);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.etMessage, text);
        click(dialog, R.id.btnSend);
        return dialog;
    }
}
