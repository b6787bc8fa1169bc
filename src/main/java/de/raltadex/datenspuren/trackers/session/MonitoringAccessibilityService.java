package de.raltadex.datenspuren.trackers.session;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import com.squareup.otto.Subscribe;

import de.raltadex.datenspuren.bus.BusProvider;
import de.raltadex.datenspuren.bus.events.StartTrackerEvent;
import de.raltadex.datenspuren.bus.events.StopTrackerEvent;
import de.raltadex.datenspuren.database.DbRxJavaManipulator;
import de.raltadex.datenspuren.models.MenthalEvent;
import de.raltadex.datenspuren.utils.PreferencesNames;
import de.raltadex.datenspuren.utils.RxUtil;

/**
 * While session tracking is on, stores the package name of each app that comes to the foreground
 */
public class MonitoringAccessibilityService extends AccessibilityService {
    private volatile boolean tracking;
    private String lastPackage;

    @Override
    public void onCreate() {
        super.onCreate();
        tracking = getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE)
                .getBoolean(PreferencesNames.getPreferenceTrackSession(), false);
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onStartTracker(StartTrackerEvent event) {
        if ("trackSession".equals(event.getTrackerName())) {
            tracking = true;
        }
    }

    @Subscribe
    public void onStopTracker(StopTrackerEvent event) {
        if ("trackSession".equals(event.getTrackerName())) {
            tracking = false;
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (!tracking || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || event.getPackageName() == null) {
            return;
        }
        String packageName = event.getPackageName().toString();
        if (packageName.equals(lastPackage)) {
            return;
        }
        lastPackage = packageName;
        MenthalEvent menthalEvent = new MenthalEvent(System.currentTimeMillis(), packageName, 1003);
        DbRxJavaManipulator.getInstance().createEventObservable(menthalEvent)
                .subscribe(id -> {}, throwable -> RxUtil.generalErrorHandler(throwable));
    }

    @Override
    public void onInterrupt() {
    }
}
