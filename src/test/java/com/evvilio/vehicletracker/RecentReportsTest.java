/*
 * Tests that RecentReports lists the messages the server returns for a device number. Each test
 * first sends messages through a registered MainActivity, or only registers, then opens the screen
 * and waits for its list adapter.
 */
package com.evvilio.vehicletracker;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/**
 * The recent reports screen lists what the server returns.
 */
public class RecentReportsTest extends TrackerTestBase {

    static RecentReports open() {
        // The screen asks for the reports of the number given in the deviceNo extra.
        return Robolectric.buildActivity(RecentReports.class,
                new Intent().putExtra("deviceNo", NUMBER)).setup().get();
    }

    @Test
    public void listsTheSentMessagesNewestFirst() throws Exception {
        MainActivity activity = tracking();
        sendDailyMessage(activity, "First<br/>stop");
        idleUntil(() -> recorded("DR 0: First<br/>stop"));
        // Waiting just over a second puts the two sends in different seconds, so newest-first
        // order is decided by time.
        Thread.sleep(1100);
        sendDailyMessage(activity, "Second stop");
        idleUntil(() -> recorded("DR 0: Second stop"));
        RecentReports reports = open();
        idleUntil(() -> reports.getListAdapter() != null);
        ListAdapter list = reports.getListAdapter();
        assertEquals(2, list.getCount());
        // Each item starts with the message text followed by a newline; the first 12 characters
        // cover "Second stop\n".
        assertEquals("Second stop\n", list.getItem(0).toString().substring(0, 12));
        // The <br/> sent in the message shows as a newline in the list.
        assertEquals("First\nstop\n", list.getItem(1).toString().substring(0, 11));
    }

    @Test
    public void emptyAnswerSaysThereAreNone() throws Exception {
        // Registered, but nothing sent, so the server's list is empty.
        connectAndRegister();
        RecentReports reports = open();
        idleUntil(() -> reports.getListAdapter() != null);
        assertEquals(0, reports.getListAdapter().getCount());
        assertEquals(reports.getString(R.string.no_reports),
                ((TextView) reports.findViewById(android.R.id.empty)).getText().toString());
    }
}
