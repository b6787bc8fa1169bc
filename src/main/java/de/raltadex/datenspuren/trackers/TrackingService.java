package de.raltadex.datenspuren.trackers;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import de.raltadex.datenspuren.MenthalApplication;
import de.raltadex.datenspuren.bus.BusProvider;
import de.raltadex.datenspuren.bus.events.StartTrackerEvent;
import de.raltadex.datenspuren.bus.events.StopTrackerEvent;
import de.raltadex.datenspuren.database.DbRxJavaManipulator;
import de.raltadex.datenspuren.models.Questionnaire;
import de.raltadex.datenspuren.services.DataCheckerIntentService;
import de.raltadex.datenspuren.utils.PreferencesNames;
import de.raltadex.datenspuren.utils.RxUtil;

import java.util.ArrayList;
import java.util.Calendar;

import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Starts or stops the tracker named by the extra "trackerName" ("all" for every one), each as its
 * preference says.
 */
public class TrackingService extends Service {
    private static final String SURVEY_LINK = "https://survey-portal.example";
    private static final int QUESTIONNAIRES = 12;
    private SharedPreferences preferences;
    private LocationListener locationListener;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String name = intent == null ? null : intent.getStringExtra("trackerName");
        boolean all = name == null || "all".equals(name);
        Timber.d("trackerName: %s", name);
        if (all || "trackSession".equals(name)) {
            trackSession(isOn(PreferencesNames.getPreferenceTrackSession()));
        }
        if (all || "trackGeo".equals(name)) {
            trackGeo(isOn(PreferencesNames.getPreferenceTrackGeoLocation()));
        }
        if ((all || "trackApps".equals(name)) && isOn(PreferencesNames.getPreferenceTrackApps())) {
            Intent checker = new Intent(this, DataCheckerIntentService.class);
            checker.putExtra("command", "checkTodayData");
            checker.putExtra("sender", getClass().getCanonicalName());
            startService(checker);
        }
        if ((all || "trackQuestionnaires".equals(name)) && isOn(PreferencesNames.getPreferenceTrackQuestionnaires())) {
            RxUtil.makeObservableFromCallable(TrackingService::storeQuestionnaires)
                    .subscribeOn(Schedulers.io())
                    .subscribe(stored -> {}, throwable -> RxUtil.generalErrorHandler(throwable));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        trackGeo(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean isOn(String preference) {
        return preferences.getBoolean(preference, false);
    }

    /**
     * The session monitor listens on the bus
     */
    private void trackSession(boolean on) {
        BusProvider.getInstance().post(on ? new StartTrackerEvent("trackSession") : new StopTrackerEvent("trackSession"));
    }

    /**
     * Stores each location update from the network provider as an event
     */
    private void trackGeo(boolean on) {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (on && locationListener == null && MenthalApplication.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    ArrayList<String> data = new ArrayList<>();
                    data.add(String.valueOf(location.getLatitude()));
                    data.add(String.valueOf(location.getLongitude()));
                    data.add(String.valueOf(location.getAccuracy()));
                    DbRxJavaManipulator.getInstance().createEventFromArrayListObservable(location.getTime(), data, 1004)
                            .subscribe(id -> {}, throwable -> RxUtil.generalErrorHandler(throwable));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15 * 60 * 1000, 100, locationListener);
        } else if (!on && locationListener != null) {
            manager.removeUpdates(locationListener);
            locationListener = null;
        }
    }

    /**
     * When none are stored yet, stores the study's questionnaires, due at even steps over the
     * three months from now.
     */
    private static synchronized boolean storeQuestionnaires() {
        DbRxJavaManipulator db = DbRxJavaManipulator.getInstance();
        if (!db.getQuestionnairesObservable().toBlocking().first().isEmpty()) {
            return false;
        }
        Calendar end = Calendar.getInstance();
        long start = end.getTimeInMillis();
        end.add(Calendar.MONTH, 3);
        long step = (end.getTimeInMillis() - start) / QUESTIONNAIRES;
        for (int i = 1; i <= QUESTIONNAIRES; i++) {
            db.addQuestionnaireObservable(new Questionnaire(0, start + i * step, SURVEY_LINK, 0)).toBlocking().first();
        }
        return true;
    }
}
