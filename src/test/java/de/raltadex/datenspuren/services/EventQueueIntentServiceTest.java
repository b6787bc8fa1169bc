package de.raltadex.datenspuren.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import de.raltadex.datenspuren.MenthalApplication;
import de.raltadex.datenspuren.TestSupport;
import de.raltadex.datenspuren.activities.LoginActivity;
import de.raltadex.datenspuren.activities.LoginActivityTest;
import de.raltadex.datenspuren.database.DbRxJavaManipulator;
import de.raltadex.datenspuren.models.MenthalEvent;
import de.raltadex.datenspuren.receivers.NetworkChangeReceiver;
import de.raltadex.datenspuren.receivers.RestartProcReceiver;
import de.raltadex.datenspuren.utils.PreferencesNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import studyserver.StudyServer;

/**
 * The upload of stored events to the study server stand-in on this machine
 */
@RunWith(RobolectricTestRunner.class)
public class EventQueueIntentServiceTest {
    private StudyServer server;
    private Application app;
    private DbRxJavaManipulator db;

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetDatabase();
        app = RuntimeEnvironment.getApplication();
        db = DbRxJavaManipulator.getInstance();
        // The app is expected to reach port 8089. The refusing server below takes the same port
        // once this one stops.
        server = new StudyServer(8089, Collections.singletonMap("anna", "anna"));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
        // A block set by a test would otherwise hold back uploads in the next one.
        run("setBlock(false)");
    }

    private void run(String command) {
        Intent intent = new Intent(app, EventQueueIntentService.class).putExtra("command", command);
        Robolectric.buildIntentService(EventQueueIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private int sendable() {
        return db.getEventsCountObservable().toBlocking().first();
    }

    private void logIn() throws Exception {
        // Logging in stores one loginStarted event, which arrives first below.
        LoginActivityTest.logInAs(Robolectric.buildActivity(LoginActivity.class).setup().get(), "anna");
    }

    @Test
    public void storedEventsArriveInBatchesAndLeaveTheDatabase() throws Exception {
        logIn();
        db.createEventFromArrayListObservable(5000, new ArrayList<>(Arrays.asList("52.5", "13.4")), 1004).toBlocking().first();
        List<MenthalEvent> more = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            more.add(new MenthalEvent(6000 + i, "com.example.app" + i, 1003));
        }
        db.createEventsFromArrayListListObservable(more).toBlocking().first();

        run("sendEvents");

        List<JsonObject> arrived = server.getEvents();
        // 102 = loginStarted + the location event + the 100 app events, all sent by one run.
        assertEquals(102, arrived.size());
        assertEquals("[\"loginStarted\"]", arrived.get(0).get("data").toString());
        assertEquals(1022, arrived.get(0).get("type").getAsInt());
        assertEquals("[\"52.5\",\"13.4\"]", arrived.get(1).get("data").toString());
        assertEquals(5000, arrived.get(1).get("time").getAsLong());
        assertEquals(1004, arrived.get(1).get("type").getAsInt());
        assertEquals("[\"com.example.app99\"]", arrived.get(101).get("data").toString());
        // Sent events are deleted, not only blocked: lifting blocks brings none back.
        assertEquals(0, sendable());
        db.removeAllBlocksObservable().toBlocking().first();
        assertTrue(db.getLastTopNEventsObservable(10).toBlocking().first().isEmpty());
    }

    @Test
    public void badRequestInvalidatesTheBatch() throws Exception {
        // Frees port 8089 for the server that answers 400.
        server.stop();
        MockWebServer refusing = new MockWebServer();
        refusing.enqueue(new MockResponse().setResponseCode(400));
        refusing.start(8089);
        try {
            db.createEventObservable(new MenthalEvent(1000, "x", 1)).toBlocking().first();
            run("sendEvents");
            assertEquals(1, refusing.getRequestCount());
            // After a 400 there is one request and no retry. Even with blocks lifted nothing is
            // sendable, so the batch is invalidated.
            db.removeAllBlocksObservable().toBlocking().first();
            assertEquals(0, sendable());
        } finally {
            refusing.shutdown();
        }
    }

    @Test
    public void refusedSignatureUnblocksTheEventsForTheNextTry() throws Exception {
        // The server does not know this token and answers 401. The event must stay sendable.
        TestSupport.preferences().edit().putString(PreferencesNames.getToken(), "unknown")
                .putString(PreferencesNames.getTokenSecret(), "unknown").commit();
        db.createEventObservable(new MenthalEvent(1000, "x", 1)).toBlocking().first();
        run("sendEvents");
        assertTrue(server.getEvents().isEmpty());
        assertEquals(1, sendable());

        logIn();
        run("sendEvents");
        // Two events: the one kept after the 401, plus loginStarted from the login.
        assertEquals(2, server.getEvents().size());
        assertEquals(0, sendable());
    }

    @Test
    public void blockHoldsUploadsBackUntilReleased() throws Exception {
        logIn();
        run("setBlock(true)");
        run("sendEvents");
        assertTrue(server.getEvents().isEmpty());
        // Held back: the loginStarted event is still counted.
        assertEquals(1, sendable());

        run("setBlock(false)");
        run("sendEvents");
        assertEquals(1, server.getEvents().size());
    }

    @Test
    public void loggedInAppStartWiresTheQueueTheReceiversAndTheAlarm() throws Exception {
        // Only a logged-in user gets the queue and tracking started on create.
        TestSupport.preferences().edit().putBoolean(PreferencesNames.getIsLoggedIn(), true).commit();
        ((MenthalApplication) app).onCreate();
        assertEquals(Arrays.asList("EventQueueIntentService setBlock(false)", "TrackingService all"), startedServices());

        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // The broadcast is handled asynchronously, so this waits until a service start appears.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertTrue(startedServices().contains("EventQueueIntentService sendEvents"));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.getIntervalMs());
        // Firing the half-hourly alarm by hand is expected to start tracking and then an upload.
        alarm.operation.send();
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(Arrays.asList("TrackingService all", "EventQueueIntentService sendEvents"), startedServices());
    }

    @Test
    public void receiversStartNothingForALoggedOutUser() {
        // Called directly with empty intents. Without the logged-in flag nothing may start.
        new NetworkChangeReceiver().onReceive(app, new Intent());
        new RestartProcReceiver().onReceive(app, new Intent());
        assertTrue(startedServices().isEmpty());
    }

    /** The app's services started since the last call, each with its command or tracker */
    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only this app's services. The regex keeps the class name after the last dot.
            if (intent.getComponent().getPackageName().equals(app.getPackageName())) {
                started.add(intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + " "
                        + (intent.hasExtra("command") ? intent.getStringExtra("command") : intent.getStringExtra("trackerName")));
            }
        }
        return started;
    }
}
