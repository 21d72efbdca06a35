package com.evvilio.vehicletracker;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 1, 2 and 10: connect, register, and the server's errors.
 */
public class ConnectTest extends TrackerTestBase {

    @Test
    public void connectsAndRegistersATypedNumber() throws Exception {
        MainActivity activity = connectAndRegister();
        assertTrue(recorded("registered " + NUMBER + " as DeviceID 1 for android-1"));
        assertEquals(address, prefs().getString(MainActivity.KEY_ADDRESS, null));
        assertEquals("1", prefs().getString("DeviceID", null));
        assertFalse(activity.dialogRegister.isShowing());
    }

    @Test
    public void blankAddressIsRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(activity.dialogIP, R.id.etIP, "   ");
        click(activity.dialogIP, R.id.btnConnect);
        assertEquals(activity.getString(R.string.empty_ip_address),
                ((android.widget.EditText) activity.dialogIP.findViewById(R.id.etIP)).getError().toString());
        assertTrue(activity.dialogIP.isShowing());
        assertFalse(prefs().contains(MainActivity.KEY_ADDRESS));
    }

    @Test
    public void refusedDomainShowsTheServersErrorAndOkCloses() throws Exception {
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "{\"Message\":[{\"Response\":\"fail\",\"ErrorMessage\":\"Domain not allowed\",\"Upgrade\":\"false\"}]}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            type(activity.dialogIP, R.id.etIP, "localhost:" + refusing.getAddress().getPort());
            click(activity.dialogIP, R.id.btnConnect);
            idleUntil(() -> alertText().equals("Domain not allowed"));
            assertFalse(prefs().getBoolean(MainActivity.KEY_VALID_URL, false));
            alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            idleUntil(activity::isFinishing);
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void unlistedNumberShowsTheServersError() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(activity.dialogIP, R.id.etIP, address);
        click(activity.dialogIP, R.id.btnConnect);
        idleUntil(() -> activity.dialogRegister != null && activity.dialogRegister.isShowing());
        type(activity.dialogRegister, R.id.etMobileNumber, "5550000000");
        click(activity.dialogRegister, R.id.btnOK);
        idleUntil(() -> alertText().equals("Mobile number 5550000000 is not registered"));
        assertNotNull(prefs().getString(MainActivity.KEY_ADDRESS, null));
        assertFalse(prefs().contains(MainActivity.KEY_DEVICE_NO));
    }
}
