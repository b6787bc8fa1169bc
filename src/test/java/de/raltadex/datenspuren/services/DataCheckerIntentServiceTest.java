package de.raltadex.datenspuren.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.google.gson.Gson;

import de.raltadex.datenspuren.TestSupport;
import de.raltadex.datenspuren.database.DbRxJavaManipulator;
import de.raltadex.datenspuren.models.MenthalEvent;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * The data checks that the login starts, each stored as one event
 */
@RunWith(RobolectricTestRunner.class)
public class DataCheckerIntentServiceTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Fresh database, so the count before and the last event refer to this command alone.
        TestSupport.forgetDatabase();
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs the command and returns the one event it stored, its data as a list */
    private List<String> check(String command, int type) {
        // Counted first so that exactly one new event can be asserted.
        int before = DbRxJavaManipulator.getInstance().getEventsCountObservable().toBlocking().first();
        Intent intent = new Intent(app, DataCheckerIntentService.class).putExtra("command", command);
        // onHandleIntent is called directly, so the event is stored before the next line runs.
        Robolectric.buildIntentService(DataCheckerIntentService.class, intent).create().get().onHandleIntent(intent);
        List<MenthalEvent> events = DbRxJavaManipulator.getInstance().getLastTopNEventsObservable(1).toBlocking().first();
        assertEquals(before + 1, (int) DbRxJavaManipulator.getInstance().getEventsCountObservable().toBlocking().first());
        assertEquals(type, events.get(0).getType());
        // The event's data is a JSON array of strings.
        return Arrays.asList(new Gson().fromJson(events.get(0).getData(), String[].class));
    }

    @Test
    public void todaysUsageIsStoredPerApp() {
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        long now = System.currentTimeMillis();
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats("com.example.chat", now, 1000));
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats("com.example.chat", now, 2000));
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats("com.example.mail", now, 500));
        // Two entries for one package are summed as "package:ms": 1000 + 2000 = 3000.
        assertEquals(Arrays.asList("com.example.chat:3000", "com.example.mail:500"), check("checkTodayData", 1005));
    }

    private static android.app.usage.UsageStats stats(String packageName, long now, long foreground) {
        // Stamped just before now, so the stats fall within today.
        return ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                .setFirstTimeStamp(now - 1).setLastTimeStamp(now - 1).setTotalTimeInForeground(foreground).build();
    }

    @Test
    public void deviceAndItsFeaturesAreStored() {
        assertEquals(Arrays.asList(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE), check("sendDeviceFeatures", 1006));

        FeatureInfo camera = new FeatureInfo();
        camera.name = "android.hardware.camera";
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(camera);
        // A feature with no name is expected to be left out: only the camera follows the device
        // fields.
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(new FeatureInfo());
        assertEquals(Arrays.asList(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, "android.hardware.camera"),
                check("sendDeviceFeatures", 1006));
    }

    @Test
    public void installedAppsAreStored() {
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        shadowOf(app.getPackageManager()).installPackage(chat);
        List<String> data = check("sendInstalledApps", 1007);
        assertTrue(data.contains("com.example.chat"));
        // The app itself counts as installed, so its own package is listed too.
        assertTrue(data.contains(app.getPackageName()));
    }
}
