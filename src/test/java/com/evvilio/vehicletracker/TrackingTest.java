/*
 * Tests the tracking switch, location reports sent through TrackingService, the repeating alarm,
 * the Status screen and the GpsStatus listener. switchOn registers and turns tracking on. fix
 * moves the clock forward and delivers a location. runTrackingStarts runs the service starts
 * Robolectric only recorded, and counts those carrying a fix. fireAlarm removes the scheduled
 * alarm and calls AlarmReceiver directly, the way a real alarm would fire. assertAlarmIn checks
 * that exactly one alarm is scheduled at the expected time.
 */
package com.evvilio.vehicletracker;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.SwitchPreference;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The status switch, location reports, the alarm, the Status screen and the log.
 */
public class TrackingTest extends TrackerTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The alarm shadow keeps scheduled alarms in a list, which fireAlarm and assertAlarmIn read
     * and consume.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private MainActivity activity;

    @Test
    public void switchReportsFixesOnTheAlarmUntilTurnedOff() throws Exception {
        switchOn();
        // The current length is taken before this test adds status lines.
        int before = statusLines().size();
        fix(12.97, 77.59);
        // The first fix after turning on starts TrackingService with a location extra.
        assertEquals(1, runTrackingStarts());
        idleUntil(() -> recorded("location from DeviceID 1: 12.97,77.59 battery"));
        // The 60-second interval comes from refresh=60 in the default data file.
        assertAlarmIn(60);

        fireAlarm();
        // The alarm's own starts carry no location extra, yet a second location record still
        // reaches the server.
        assertEquals(0, runTrackingStarts());
        idleUntil(() -> locations() == 2);
        assertAlarmIn(60);

        setSwitch(false);
        idleUntil(() -> recorded("log from DeviceID 1: Tracker stopped Tracker is on? false"));
        // Turning tracking off cancels the alarm and stops TrackingService.
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // StatusActivity keeps its lines in a static list, so earlier tests may have added some.
        List<String> lines = statusLines();
        List<String> added = lines.subList(before, lines.size());
        for (String line : new String[] {"Alarm Started!!", "Location sent: 12.97,77.59", "Cancelling alarm"}) {
            // Status lines end with two spaces and then the event text, so matching is done on the
            // end of each line.
            assertTrue(added + " lacks " + line, added.stream().anyMatch(l -> l.endsWith("  " + line)));
        }
    }

    @Test
    public void onlyTheFirstFixAfterEachStartIsSentAndTheAlarmUsesTheRegisteredInterval() throws Exception {
        // Changing refresh to 300 shows that the alarm uses the interval from registration, not a
        // fixed value.
        restartServerWith("refresh=60", "refresh=300");
        switchOn();
        assertTrue(recorded("log from DeviceID 1: Location updates started Tracker is on? true"));
        fix(12.5, 77.5);
        // The second fix after the same start is not passed on, so only one start carries a
        // location.
        fix(13.5, 78.5);
        assertEquals(1, runTrackingStarts());
        assertAlarmIn(300);
        fireAlarm();
        assertAlarmIn(300);

        // Started again with no last-known fix, the first fix that comes still goes to the service.
        setSwitch(false);
        // With no last-known fix, turning tracking on again has no location to send at once.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // Clearing the started services means only starts after the restart are counted.
        shadowOf(app).clearStartedServices();
        setSwitch(true);
        // The second "started" log proves that tracking was turned on again before the next fix.
        idleUntil(() -> server.records().stream().filter(l -> l.endsWith("Location updates started Tracker is on? true")).count() == 2);
        fix(14.5, 79.5);
        assertEquals(1, runTrackingStarts());
    }

    @Test
    public void closedScreenNoLongerListensToGpsStatus() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowGpsStatusLocationManager shadow = Shadow.extract(locationManager());
        // The activity registers itself as the GpsStatus listener during setup.
        assertTrue(shadow.listeners.contains(controller.get()));
        controller.pause().stop().destroy();
        // Destroying the activity must remove it, leaving the set empty.
        assertTrue(shadow.listeners.isEmpty());
    }

    private void switchOn() throws Exception {
        activity = connectAndRegister();
        assertTrue(locationManager().isProviderEnabled(LocationManager.GPS_PROVIDER));
        setSwitch(true);
        idleUntil(() -> recorded("Location updates started"));
        // Starts made while switching on are cleared, so runTrackingStarts counts only starts
        // caused by later fixes.
        shadowOf(app).clearStartedServices();
    }

    private void setSwitch(boolean on) {
        ((SwitchPreference) activity.findPreference(MainActivity.KEY_STATUS)).setChecked(on);
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private void fix(double latitude, double longitude) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Moving the clock 61 s forward, one second past a 60-second interval, gives each fix a
        // later time than the one before.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        // Waits until the activity holds this particular fix, matched by its latitude.
        idleUntil(() -> activity.location != null && activity.location.getLatitude() == latitude);
    }

    /** Runs the TrackingService starts the app asked for, as Android would; returns how many carried a fix. */
    private int runTrackingStarts() {
        int withFix = 0;
        // Drains every recorded start, but runs only TrackingService intents; other services are
        // skipped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(TrackingService.class.getName())) {
                Robolectric.buildService(TrackingService.class, intent).create().startCommand(0, 1);
                withFix += intent.hasExtra("location") ? 1 : 0;
            }
        }
        return withFix;
    }

    /** AlarmManager drops an alarm when it fires it. */
    private void fireAlarm() {
        // The scheduled alarm is removed first, as AlarmManager does when it fires, so the
        // receiver's new schedule is the only one left.
        alarms.getNextScheduledAlarm();
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
    }

    /** Opens the Status screen from the menu and reads its lines. */
    private List<String> statusLines() {
        shadowOf(activity).clickMenuItem(R.id.status);
        // StatusActivity is built from the intent the menu click started.
        ListAdapter adapter = Robolectric.buildActivity(StatusActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get().getListAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            lines.add((String) adapter.getItem(i));
        }
        return lines;
    }

    private long locations() {
        return server.records().stream().filter(line -> line.startsWith("location from")).count();
    }

    private void assertAlarmIn(long seconds) {
        assertEquals(1, alarms.getScheduledAlarms().size());
        // A 1000 ms tolerance absorbs the time between scheduling and this check.
        assertEquals(System.currentTimeMillis() + seconds * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);
    }
}
