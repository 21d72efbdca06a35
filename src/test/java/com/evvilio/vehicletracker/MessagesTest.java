/*
 * Tests the daily-message and report flows, in which each message is first written as a row in the
 * messages table. A row is deleted only after the server accepts it. stored counts those rows
 * directly through DatabaseHelper. setOnline switches the shadowed network and broadcasts the
 * change, which lets tests hold rows back and then release them. Reset is checked to clear both
 * the rows and the registration preferences.
 */
package com.evvilio.vehicletracker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Daily messages and reports through the stored queue, and Reset.
 */
public class MessagesTest extends TrackerTestBase {

    /**
     * COUNT(*) always returns exactly one row, so moveToFirst needs no check; try-with-resources
     * closes both the cursor and the helper.
     */
    static int stored(Context context) {
        try (DatabaseHelper helper = new DatabaseHelper(context);
             Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM messages", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    static void setOnline(Context context, boolean online) {
        // Online sets a connected Wi-Fi network; offline sets no active network at all.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        // The broadcast is needed because changing the shadow alone notifies no receiver.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void dailyMessageIsStoredSentAndDeleted() throws Exception {
        MainActivity activity = tracking();
        sendDailyMessage(activity, "Reached the depot");
        // Daily messages are sent with DR 0, reports with DR 1.
        idleUntil(() -> recorded("message from DeviceID 1 DR 0: Reached the depot"));
        // The row is deleted only after the send succeeds, so the count returns to 0.
        idleUntil(() -> stored(activity) == 0);
    }

    @Test
    public void reportJoinsTheAnswersAndIsSentWithDR1() throws Exception {
        MainActivity activity = tracking();
        shadowOf(activity).clickMenuItem(R.id.item_send_report_message);
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.llMain) != null);
        LinearLayout form = ShadowDialog.getLatestDialog().findViewById(R.id.llMain);
        // Answers are handed to the form's EditTexts in order; a fourth field would throw
        // ArrayIndexOutOfBoundsException, which keeps the form at the three categories of
        // CATEGORY_1.
        String[] answers = {"full", "ok", "yes"};
        int answer = 0;
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof EditText) {
                ((EditText) form.getChildAt(i)).setText(answers[answer++]);
            }
        }
        // The last child of the form is the button row, and its first button sends the report.
        LinearLayout buttons = (LinearLayout) form.getChildAt(form.getChildCount() - 1);
        ((Button) buttons.getChildAt(0)).performClick();
        // Each parameter is numbered, its answer follows Obs., and entries are separated by a
        // blank <br/> line.
        idleUntil(() -> recorded("message from DeviceID 1 DR 1: 1. Fuel level<br/>Obs. full<br/><br/>"
                + "2. Tyre pressure<br/>Obs. ok<br/><br/>3. Load delivered<br/>Obs. yes"));
        idleUntil(() -> stored(activity) == 0);
    }

    @Test
    public void reportWithNoParametersSaysSoAndEndsTheRequest() throws Exception {
        // An empty category means the report has no parameters to show.
        restartServerWith(CATEGORY_1, "category.1=");
        MainActivity activity = tracking();
        shadowOf(activity).clickMenuItem(R.id.item_send_report_message);
        idleUntil(() -> activity.getString(R.string.no_report_params).equals(ShadowToast.getTextOfLatestToast()) && !busy());
        assertFalse(activity.isSendReport);
    }

    @Test
    public void emptyMessageIsRefused() throws Exception {
        MainActivity activity = tracking();
        Dialog dialog = sendDailyMessage(activity, "");
        // An empty message is refused with a toast before anything is stored, and the dialog stays
        // open.
        assertEquals(activity.getString(R.string.empty_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(0, stored(activity));
    }

    @Test
    public void offlineMessageStaysStoredUntilTheNetworkIsBack() throws Exception {
        MainActivity activity = tracking();
        setOnline(activity, false);
        sendDailyMessage(activity, "No signal here");
        // While offline the row is stored but not sent.
        idleUntil(() -> stored(activity) == 1);
        // The 200 ms pause gives a send that should not happen time to reach the server before the
        // check.
        Thread.sleep(200);
        assertFalse(recorded("No signal here"));
        // Restoring the network sends the queued row without any new user action.
        setOnline(activity, true);
        idleUntil(() -> recorded("message from DeviceID 1 DR 0: No signal here"));
        idleUntil(() -> stored(activity) == 0);
    }

    @Test
    public void refusedSendKeepsTheRowAndStopsTracking() throws Exception {
        MainActivity activity = tracking();
        // A different ANDROID_ID makes the server answer that the device is not registered.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-2");
        sendDailyMessage(activity, "Wrong phone");
        idleUntil(() -> alertText().equals("Device is not registered"));
        // A refused send keeps its row and turns the status preference off.
        assertEquals(1, stored(activity));
        assertFalse(prefs().getBoolean(MainActivity.KEY_STATUS, true));
    }

    @Test
    public void resetClearsRegistrationAndStoredMessagesAndOpensConnect() throws Exception {
        MainActivity activity = tracking();
        setOnline(activity, false);
        sendDailyMessage(activity, "Never sent");
        idleUntil(() -> stored(activity) == 1);
        ((SwitchPreference) activity.findPreference(MainActivity.KEY_STATUS)).setChecked(false);
        shadowOf(activity).clickMenuItem(R.id.item_reset);
        // Reset deletes the unsent row even though it was never delivered.
        idleUntil(() -> stored(activity) == 0);
        assertNull(prefs().getString(MainActivity.KEY_ADDRESS, null));
        assertNull(prefs().getString(MainActivity.KEY_DEVICE_NO, null));
        assertNull(prefs().getString("DeviceID", null));
        assertFalse(prefs().getBoolean(MainActivity.KEY_VALID_URL, true));
        // After Reset the activity asks for a server address again.
        assertTrue(activity.dialogIP.isShowing());
    }
}
