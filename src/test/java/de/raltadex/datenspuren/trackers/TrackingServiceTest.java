package de.raltadex.datenspuren.trackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import de.raltadex.datenspuren.TestSupport;
import de.raltadex.datenspuren.activities.RaltadexStatusActivity;
import de.raltadex.datenspuren.database.DbRxJavaManipulator;
import de.raltadex.datenspuren.models.MenthalEvent;
import de.raltadex.datenspuren.models.Questionnaire;
import de.raltadex.datenspuren.services.DataCheckerIntentService;
import de.raltadex.datenspuren.trackers.session.MonitoringAccessibilityService;
import de.raltadex.datenspuren.utils.PreferencesNames;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The trackers, started and stopped as the status screen's preferences change
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private Application app;
    private DbRxJavaManipulator db;
    /**
     * One controller per test. It is created in setUp and used for every start command.
     */
    private final ServiceController<TrackingService> tracking = Robolectric.buildService(TrackingService.class);

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetDatabase();
        app = RuntimeEnvironment.getApplication();
        db = DbRxJavaManipulator.getInstance();
        // Set before create, since the trackers run only for a logged-in user.
        TestSupport.preferences().edit().putBoolean(PreferencesNames.getIsLoggedIn(), true).commit();
        tracking.create();
        // switchTracker expects a preference change to start TrackingService, and that happens
        // only with the status screen set up.
        Robolectric.buildActivity(RaltadexStatusActivity.class).setup();
    }

    /** Changes a preference as the status screen's settings would, and runs the tracker that it starts */
    private void switchTracker(String preference, boolean on) {
        // Cleared so the next started service is the one this change caused.
        shadowOf(app).clearStartedServices();
        TestSupport.preferences().edit().putBoolean(preference, on).commit();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        tracking.withIntent(started).startCommand(0, 1);
    }

    private List<MenthalEvent> events() {
        return db.getLastTopNEventsObservable(10).toBlocking().first();
    }

    private static Location location(double latitude, long time) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(13.4);
        location.setAccuracy(20);
        // The stored event takes its time from the location (12345), not from the clock.
        location.setTime(time);
        return location;
    }

    @Test
    public void geoTrackerStoresLocationsUntilSwitchedOff() throws Exception {
        // Granted before switching on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        switchTracker(PreferencesNames.getPreferenceTrackGeoLocation(), true);
        shadowOf(locationManager).simulateLocation(location(52.5, 12345));
        // Stored asynchronously, so this polls.
        TestSupport.waitFor(() -> events().size() == 1);
        MenthalEvent event = events().get(0);
        // Latitude, longitude and accuracy as strings: "20.0" from setAccuracy(20).
        assertEquals("[\"52.5\",\"13.4\",\"20.0\"]", event.getData());
        assertEquals(12345, event.getTime());
        assertEquals(1004, event.getType());

        switchTracker(PreferencesNames.getPreferenceTrackGeoLocation(), false);
        shadowOf(locationManager).simulateLocation(location(48.1, 99999999));
        // Gives a late write 200 ms to show up. None may, so the count stays 1.
        Thread.sleep(200);
        assertEquals(1, events().size());
    }

    @Test
    public void sessionMonitorStoresAppSwitchesUntilSwitchedOff() throws Exception {
        // The accessibility service must be listed as enabled before the session tracker is
        // switched on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + MonitoringAccessibilityService.class.getName());
        switchTracker(PreferencesNames.getPreferenceTrackSession(), true);
        MonitoringAccessibilityService monitor = Robolectric.buildService(MonitoringAccessibilityService.class).create().get();
        monitor.onAccessibilityEvent(windowOf("com.example.chat"));
        // The same package twice stores one event: a repeat is not an app switch.
        monitor.onAccessibilityEvent(windowOf("com.example.chat"));
        TestSupport.waitFor(() -> events().size() == 1);
        assertEquals("com.example.chat", events().get(0).getData());
        assertEquals(1003, events().get(0).getType());

        switchTracker(PreferencesNames.getPreferenceTrackSession(), false);
        monitor.onAccessibilityEvent(windowOf("com.example.mail"));
        Thread.sleep(200);
        assertEquals(1, events().size());
    }

    private static AccessibilityEvent windowOf(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        return event;
    }

    @Test
    public void appTrackerChecksTodaysUsageOnlyWhenOn() {
        switchTracker(PreferencesNames.getPreferenceTrackApps(), true);
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(DataCheckerIntentService.class.getName(), check.getComponent().getClassName());
        assertEquals("checkTodayData", check.getStringExtra("command"));

        switchTracker(PreferencesNames.getPreferenceTrackApps(), false);
        // Switching off starts no check.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void questionnaireTrackerStoresTwelveOnceOverThreeMonths() throws Exception {
        // Started directly while the preference is off: nothing may be stored within 200 ms.
        tracking.withIntent(new Intent(app, TrackingService.class).putExtra("trackerName", "trackQuestionnaires")).startCommand(0, 1);
        Thread.sleep(200);
        assertTrue("off: none stored", db.getQuestionnairesObservable().toBlocking().first().isEmpty());

        switchTracker(PreferencesNames.getPreferenceTrackQuestionnaires(), true);
        // A second start must not add another twelve. The sleep after the wait catches extra
        // writes.
        tracking.startCommand(0, 2);
        TestSupport.waitFor(() -> db.getQuestionnairesObservable().toBlocking().first().size() >= 12);
        Thread.sleep(200);
        List<Questionnaire> questionnaires = db.getQuestionnairesObservable().toBlocking().first();
        assertEquals(12, questionnaires.size());
        assertEquals(12, (int) db.getUncompletedQuestionnairesCountObservable().toBlocking().first());

        Calendar end = Calendar.getInstance();
        long now = end.getTimeInMillis();
        end.add(Calendar.MONTH, 3);
        // Twelve appointments spread evenly over three months. If they span 92 days, step ≈ 7.7
        // days, the first is at now + step and the last at the end, within 10 s.
        long step = (end.getTimeInMillis() - now) / 12;
        assertEquals(now + step, questionnaires.get(0).getAppointment(), 10_000.0);
        assertEquals(end.getTimeInMillis(), questionnaires.get(11).getAppointment(), 10_000.0);
        assertEquals("https://survey-portal.example", questionnaires.get(0).getContent());
        // None are overdue at now, since the first lies a step ahead.
        assertTrue(db.getQuestionnairesUncompletedOlderThanOrderedByTimeObservable(now).toBlocking().first().isEmpty());
    }
}
