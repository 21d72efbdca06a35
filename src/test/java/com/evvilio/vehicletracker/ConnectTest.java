/*
 * Tests MainActivity's connect and register dialogs and how it handles error answers from the
 * server. Before each test, TrackerTestBase starts a TrackerServer on a free local port. Two tests
 * instead use a one-answer HttpServer built by answering, which returns a fixed JSON body. Each
 * test fills and clicks the dialogs with type and click, then runs the main looper with idleUntil
 * until the result appears in the server's records, the default SharedPreferences, an alert or a
 * toast.
 */
package com.evvilio.vehicletracker;

import android.preference.SwitchPreference;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Connect, register, and the server's errors.
 */
public class ConnectTest extends TrackerTestBase {

    @Test
    public void connectsAndRegistersATypedNumber() throws Exception {
        MainActivity activity = connectAndRegister();
        // DeviceID 1 is whatever the server assigns, and android-1 is the ANDROID_ID that
        // TrackerTestBase.startServer sets before every test.
        assertTrue(recorded("registered " + NUMBER + " as DeviceID 1 for android-1"));
        assertEquals(address, prefs().getString(MainActivity.KEY_ADDRESS, null));
        assertEquals("1", prefs().getString("DeviceID", null));
        // The register dialog is only checked after the registration summary shows and no progress
        // dialog remains, so it must already be dismissed.
        assertFalse(activity.dialogRegister.isShowing());
    }

    @Test
    public void blankAddressIsRefused() {
        // No server is involved: the check happens before any request is made.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(activity.dialogIP, R.id.etIP, "   ");
        click(activity.dialogIP, R.id.btnConnect);
        // Three spaces give the same empty_ip_address error as no input, so the address is judged
        // after whitespace is ignored.
        assertEquals(activity.getString(R.string.empty_ip_address),
                ((android.widget.EditText) activity.dialogIP.findViewById(R.id.etIP)).getError().toString());
        assertTrue(activity.dialogIP.isShowing());
        assertFalse(prefs().contains(MainActivity.KEY_ADDRESS));
    }

    @Test
    public void refusedDomainShowsTheServersErrorAndOkCloses() throws Exception {
        // The server refuses with Response fail, and the alert must show its ErrorMessage text
        // exactly.
        HttpServer refusing = answering("{\"Message\":[{\"Response\":\"fail\",\"ErrorMessage\":\"Domain not allowed\",\"Upgrade\":\"false\"}]}");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            type(activity.dialogIP, R.id.etIP, "localhost:" + refusing.getAddress().getPort());
            click(activity.dialogIP, R.id.btnConnect);
            idleUntil(() -> alertText().equals("Domain not allowed"));
            // A refused domain must not mark the address as valid.
            assertFalse(prefs().getBoolean(MainActivity.KEY_VALID_URL, false));
            alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // The positive button on the refusal alert finishes the whole activity, not just the
            // dialog.
            idleUntil(activity::isFinishing);
        } finally {
            // Stopping in finally frees the port even when idleUntil times out.
            refusing.stop(0);
        }
    }

    @Test
    public void userDetailsThatAreNotAListEndTheProgressWithAMessage() throws Exception {
        // Message is a plain string here, not the list of entries the app reads user details from.
        HttpServer accepting = answering("{\"Message\":\"success\"}");
        try {
            // Preloading the address, both URL flags and the device number makes the activity
            // start as already connected and registered, so no dialogs appear.
            prefs().edit().putString(MainActivity.KEY_ADDRESS, "localhost:" + accepting.getAddress().getPort())
                    .putBoolean(MainActivity.KEY_VALID_URL, true).putBoolean(MainActivity.KEY_URL_FETCHED, true)
                    .putString(MainActivity.KEY_DEVICE_NO, NUMBER).apply();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((SwitchPreference) activity.findPreference(MainActivity.KEY_STATUS)).setChecked(true);
            // Both conditions are needed: the msg_404 toast alone would pass even if the progress
            // dialog were left spinning.
            idleUntil(() -> activity.getString(R.string.msg_404).equals(ShadowToast.getTextOfLatestToast()) && !busy());
        } finally {
            accepting.stop(0);
        }
    }

    /** A server on 127.0.0.1 that gives every call the same answer. */
    static HttpServer answering(String answer) throws IOException {
        // Port 0 lets the system choose a free port, read back through getAddress; backlog 0 means
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // Status 200 with the exact byte length, so clients read the body without chunking;
            // the path and request are ignored.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange completes the response; without it the client would wait for
            // more data.
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void unlistedNumberShowsTheServersError() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(activity.dialogIP, R.id.etIP, address);
        click(activity.dialogIP, R.id.btnConnect);
        idleUntil(() -> activity.dialogRegister != null && activity.dialogRegister.isShowing());
        // This number is not in the server's data file, so registration is refused.
        type(activity.dialogRegister, R.id.etMobileNumber, "5550000000");
        click(activity.dialogRegister, R.id.btnOK);
        idleUntil(() -> alertText().equals("Mobile number 5550000000 is not registered"));
        // The connect step already saved the address, but a refused number must leave no device
        // number stored.
        assertNotNull(prefs().getString(MainActivity.KEY_ADDRESS, null));
        assertFalse(prefs().contains(MainActivity.KEY_DEVICE_NO));
    }
}
