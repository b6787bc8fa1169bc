package de.raltadex.datenspuren.services;

import android.app.IntentService;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import de.raltadex.datenspuren.database.DbRxJavaManipulator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import timber.log.Timber;

/**
 * Stores one event for each command (extra "command"): "checkTodayData" (today's foreground time
 * per app), "sendDeviceFeatures" and "sendInstalledApps".
 */
public class DataCheckerIntentService extends IntentService {

    public DataCheckerIntentService() {
        super("DataCheckerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String command = intent == null ? null : intent.getStringExtra("command");
        ArrayList<String> data;
        int type;
        if ("checkTodayData".equals(command)) {
            data = getTodayUsage();
            type = 1005;
        } else if ("sendDeviceFeatures".equals(command)) {
            data = getDeviceFeatures();
            type = 1006;
        } else if ("sendInstalledApps".equals(command)) {
            data = getInstalledApps();
            type = 1007;
        } else {
            Timber.d("unknown command: %s", command);
            return;
        }
        DbRxJavaManipulator.getInstance()
                .createEventFromArrayListObservable(System.currentTimeMillis(), data, type)
                .toBlocking().first();
    }

    /**
     * "package:milliseconds" in the foreground since midnight, one item per app
     */
    private ArrayList<String> getTodayUsage() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        UsageStatsManager manager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        Map<String, Long> usage = new TreeMap<>();
        for (UsageStats stats : manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                midnight.getTimeInMillis(), System.currentTimeMillis())) {
            usage.merge(stats.getPackageName(), stats.getTotalTimeInForeground(), Long::sum);
        }
        ArrayList<String> data = new ArrayList<>();
        for (Map.Entry<String, Long> entry : usage.entrySet()) {
            data.add(entry.getKey() + ":" + entry.getValue());
        }
        return data;
    }

    private ArrayList<String> getDeviceFeatures() {
        ArrayList<String> data = new ArrayList<>();
        data.add(Build.MANUFACTURER);
        data.add(Build.MODEL);
        data.add(Build.VERSION.RELEASE);
        FeatureInfo[] features = getPackageManager().getSystemAvailableFeatures();
        // null when the system names no features
        if (features != null) {
            for (FeatureInfo feature : features) {
                if (feature.name != null) {
                    data.add(feature.name);
                }
            }
        }
        return data;
    }

    private ArrayList<String> getInstalledApps() {
        ArrayList<String> data = new ArrayList<>();
        for (ApplicationInfo app : getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
            data.add(app.packageName);
        }
        return data;
    }
}
