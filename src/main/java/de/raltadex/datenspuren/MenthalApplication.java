package de.raltadex.datenspuren;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import de.raltadex.datenspuren.database.DbRxJavaManipulator;
import de.raltadex.datenspuren.receivers.NetworkChangeReceiver;
import de.raltadex.datenspuren.receivers.RestartProcReceiver;
import de.raltadex.datenspuren.services.EventQueueIntentService;
import de.raltadex.datenspuren.trackers.TrackingService;
import de.raltadex.datenspuren.utils.CrashReportingTree;
import de.raltadex.datenspuren.utils.CryptoUtils;
import de.raltadex.datenspuren.utils.PreferencesNames;
import de.raltadex.datenspuren.utils.RxUtil;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

import rx.schedulers.Schedulers;

import timber.log.Timber;

@ReportsCrashes(
        formUri = "https://crash-reports.example:5984/acra-reports/_design/acra-storage/_update/report",
        reportType = HttpSender.Type.JSON,
        httpMethod = HttpSender.Method.PUT,
        formUriBasicAuthLogin = "REPORTER_LOGIN_PLACEHOLDER",
        formUriBasicAuthPassword = "REPORTER_PASSWORD_PLACEHOLDER",
        customReportContent = {
                ReportField.ANDROID_VERSION,
                ReportField.APP_VERSION_NAME,
                ReportField.APP_VERSION_CODE,
                ReportField.BUILD,
                ReportField.INSTALLATION_ID,
                ReportField.LOGCAT,
                ReportField.PACKAGE_NAME,
                ReportField.REPORT_ID,
                ReportField.STACK_TRACE,
                ReportField.USER_CRASH_DATE
        },
        resToastText = R.string.crash_toast_text,
        alsoReportToAndroidFramework = true,
        mode = ReportingInteractionMode.TOAST
)
public class MenthalApplication extends Application {

    private SharedPreferences mPreferences;
    private static Context mContext;

    // Returns null until onCreate has run.
    public static Context getContext() {
        return MenthalApplication.mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mPreferences = mContext.getSharedPreferences(PreferencesNames.getPreferencesName(), MODE_PRIVATE);

        // SQLCipher's native libraries must be loaded before any encrypted database is opened, so
        // this call stays ahead of the database work below.
        SQLiteDatabase.loadLibs(this);
        initPassphraseInPreferences();

        ACRA.init(this);

        Timber.plant(new CrashReportingTree());

        if (mPreferences.getBoolean(PreferencesNames.getIsLoggedIn(), false)) {
            Timber.d("On application create USER LOGGED");
            // From Android N on, apps no longer receive CONNECTIVITY_CHANGE through receivers
            // declared in the manifest, so this receiver is registered at runtime on the
            // application context.
            if (needToRegisterBroadcast()) {
                Timber.d("Registered broadcast for connectivity change");
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                getContext().registerReceiver(new NetworkChangeReceiver(), intentFilter);
            }

            // observeOn moves only the result callbacks to the io scheduler. Errors go to the
            // shared handler so none is left unhandled.
            DbRxJavaManipulator.getInstance()
                    .removeAllBlocksObservable()
                    .observeOn(Schedulers.io())
                    .subscribe(aBoolean -> {
                            },
                            throwable -> RxUtil.generalErrorHandler(throwable));
            Intent eventQueueIntent = new Intent(this, EventQueueIntentService.class);
            eventQueueIntent.putExtra("command", "setBlock(false)");
            eventQueueIntent.putExtra("sender", getClass().getCanonicalName());
            eventQueueIntent.putExtra("priority", 3);
            this.startService(eventQueueIntent);

            Intent intent = new Intent(mContext, TrackingService.class);
            intent.putExtra("sender", "menthal/MenthalApplication");
            intent.putExtra("trackerName", "all");
            mContext.startService(intent);

            // Repeating alarm for RestartProcReceiver, first after 15 minutes, then every half hour
            Intent myIntent = new Intent(mContext, RestartProcReceiver.class);
            myIntent.putExtra("checker", true);
            int mPendingIntentId = 654321;
            // A fixed request code with FLAG_CANCEL_CURRENT replaces the alarm intent left by an
            // earlier process start instead of adding a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, mPendingIntentId, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The first alarm fires 15 * 60 * 1000 = 900000 ms from now. RTC does not wake a
            // sleeping device, and inexact timing lets the system shift deliveries.
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + 15 * 60 * 1000, AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
        } else {
            Timber.d("On application create, USER NOT LOGGED");
        }
    }

    private void initPassphraseInPreferences() {
        // The "empty" default marks a first run. A stored value that is literally "empty" is
        // treated the same way and replaced. Once a real value is saved, it is never regenerated
        // here.
        if (mPreferences.getString(PreferencesNames.getPassphrase(), "empty").equals("empty")) {
            String passphrase = CryptoUtils.getInstance(mContext).getRandomString(20);
            mPreferences.edit().putString(PreferencesNames.getPassphrase(), passphrase).apply();
        } else {
            Timber.d("Passphrase already in preferences, no init necessary.");
        }
    }

    // Returns true from API 23 (Marshmallow) on, where runtime permissions begin.
    public static boolean canMakeSmores() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    public static boolean needToRegisterBroadcast() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasPermission(String permission) {
        // Relies on getContext, so callers must run after onCreate.
        return (ContextCompat.checkSelfPermission(MenthalApplication.getContext(), permission) == PackageManager.PERMISSION_GRANTED);
    }
}
