/*
 * Shows a logged-in participant's study status: the date range, a count of collected data points,
 * and the remaining and completed questionnaire tasks. On each resume it sends a logged-out user
 * to LoginActivity. Otherwise it first requires the monitoring accessibility service and, on API
 * 21 and up, usage access, and only then queries the database through three Rx streams that fill
 * the views on the main thread. Between onResume and onPause it listens to the shared preferences
 * and starts TrackingService for whichever tracker key changed. onPause stops listening, starts
 * every tracker and unsubscribes the streams, while permission results under request codes 11108
 * and 11103 write the geo-tracking preference.
 */
package de.raltadex.datenspuren.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.raltadex.datenspuren.MenthalApplication;
import de.raltadex.datenspuren.R;
import de.raltadex.datenspuren.database.DbRxJavaManipulator;
import de.raltadex.datenspuren.models.MenthalEvent;
import de.raltadex.datenspuren.models.Questionnaire;
import de.raltadex.datenspuren.trackers.TrackingService;
import de.raltadex.datenspuren.trackers.session.MonitoringAccessibilityService;
import de.raltadex.datenspuren.utils.AccessibilityRunningChecker;
import de.raltadex.datenspuren.utils.PreferencesNames;
import de.raltadex.datenspuren.utils.RxUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class RaltadexStatusActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * setUncompletedAndCompletedTasks subtracts the uncompleted count from this value, so the two
     * displayed numbers always sum to it.
     */
    int totalNotifications = 12; // total number of questionnaire notifications
    TextView statsTextView;
    TextView tasksUncompletedTextView;
    TextView tasksCompletedTextView;
    TextView startingDateTextView;
    TextView endingDateTextView;
    Button helpButton;
    ImageView actionbarImageView;
    /**
     * Opened in onCreate; onResume, onPause and the dialog buttons all dereference it, so they
     * depend on onCreate having reached this assignment.
     */
    SharedPreferences sharedPreferences;
    /**
     * Taken from MenthalApplication rather than this activity; it is used for preferences and
     * starting TrackingService, while dialogs are built with the activity itself.
     */
    private Context mContext;
    /**
     * Filled by queryData on each resume and unsubscribed in onPause; entries are never removed,
     * so the isUnsubscribed check skips those already ended by an earlier pause.
     */
    private List<Subscription> subscriptions = new ArrayList<>();
    /**
     * Cached after its first creation and reused by showAccessibilityDialog; onPause dismisses it
     * if it is showing.
     */
    AlertDialog accessibilityDialog;
    private AlertDialog helpDialog;
    /**
     * Stays null unless onCreate finds the user logged in; onStart checks for null and skips the
     * permission request in that case.
     */
    ArrayList<String> requiredPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_status);
        mContext = MenthalApplication.getContext();
        statsTextView = (TextView) findViewById(R.id.humanReadableStatsTextView);
        tasksUncompletedTextView = (TextView) findViewById(R.id.tasksUncompletedTextView);
        tasksCompletedTextView = (TextView) findViewById(R.id.tasksCompletedTextView);
        startingDateTextView = (TextView) findViewById(R.id.startingDateTextView);
        endingDateTextView = (TextView) findViewById(R.id.endingDateTextView);
        helpButton = (Button) findViewById(R.id.helpButton);
        actionbarImageView = (ImageView) findViewById(R.id.actionbarImageView);
        sharedPreferences = mContext.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);

        try {

            // When the stored flag is set, the task is sent to the background and the flag
            // cleared, so this happens once per set flag.
            if (getProcessKilled(sharedPreferences)) {
                this.moveTaskToBack(true);
                setProcessKilled(false, sharedPreferences);
            }
            // Views are wired only for a logged-in user; onResume redirects a logged-out one to
            // LoginActivity.
            if (!sharedPreferences.getBoolean(PreferencesNames.getIsLoggedIn(), false)) {
                Timber.d("On raltadexStatus create, USER NOT LOGGED");
            } else {
                actionbarImageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only the finger's lift opens the page, so one tap opens it once.
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return true;
                        }
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://survey-portal.example"));
                            startActivity(intent);
                        } catch (Exception e) {
                            Timber.e("Error: %s", e.getLocalizedMessage());
                        }
                        return true;
                    }
                });

                // Default range: today and, after adding 3 to the month field, the same day three
                // months on; Calendar clamps the day when it does not exist, so the 30th of
                // November ends on the last day of February.
                Calendar calendar = Calendar.getInstance();
                String startingDate = LoginActivity.getDate(calendar, "dd MMM");
                calendar.add(Calendar.MONTH, 3);
                String endingDate = LoginActivity.getDate(calendar, "dd MMM");

                // A stored start or end date takes precedence; the computed defaults apply only
                // when no value is stored under that key.
                String realStartingDate = this.getString(R.string.from_date) + " " + sharedPreferences.getString(PreferencesNames.getStartingDate(), startingDate);
                String realEndingDate = this.getString(R.string.to_date) + " " + sharedPreferences.getString(PreferencesNames.getEndingDate(), endingDate);

                startingDateTextView.setText(realStartingDate);
                endingDateTextView.setText(realEndingDate);

                // Each permission here is requested on every onStart until it is granted; results
                // come back under code 11108.
                requiredPermissions = new ArrayList<>();
                requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

                requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);

            }
        } catch (NullPointerException e) {
            Timber.e("NullPointerException : %s", e.getMessage());

            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, and asks only for the permissions not granted yet.
        if (MenthalApplication.canMakeSmores() && requiredPermissions != null) {
            ArrayList<String> permissionsToRequest = new ArrayList<>();

            for (String permission : requiredPermissions) {
                if (!MenthalApplication.hasPermission(permission)) {
                    permissionsToRequest.add(permission);
                }
            }
            askForPermissionsTrigger(permissionsToRequest, 11108);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The try covers the whole body, so a NullPointerException here skips every later step;
        // sharedPreferences is only null if onCreate failed before setting it.
        try {
            // Registering here and unregistering in onPause limits the listener to the time the
            // activity is in the foreground.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            if (!sharedPreferences.getBoolean(PreferencesNames.getIsLoggedIn(), false)) {
                Timber.d("On resume, USER NOT LOGGED");
                Intent mIntent = new Intent(RaltadexStatusActivity.this, LoginActivity.class);
                // CLEAR_TASK together with NEW_TASK replaces the whole task with LoginActivity, so
                // Back cannot return to this status screen.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntent);
            } else {

                // The accessibility check comes first; the usage-access check and the data query
                // run only once the service is enabled.
                if (!AccessibilityRunningChecker.isAccessibilityServiceEnabledHacky(MenthalApplication.getContext(), MonitoringAccessibilityService.class)) {
                    showAccessibilityDialog();
                } else {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //API 21
                        Timber.d("statisticsTracker");

                        // The usage-stats app op is read without throwing; any mode other than
                        // MODE_ALLOWED counts as not granted.
                        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                        boolean mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                android.os.Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
                        if (!mode) {
                            Toast.makeText(MenthalApplication.getContext(), this.getString(R.string.permission_usage_access_settings), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            // The settings screen is opened only when an activity resolves the
                            // intent, which avoids an ActivityNotFoundException; queryData is
                            // skipped until a later resume finds access granted.
                            if (this.isIntentAvailable(this, intent)) {
                                this.startActivity(intent);
                            }
                        } else {
                            queryData();
                        }
                    } else {
                        queryData();
                    }

                }
            }
        } catch (NullPointerException e) {
            Timber.e("NullPointerException :%s", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Timber.d("called onPause");
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

        // Dismissing here keeps the dialog from outliving the foreground activity; onResume shows
        // it again if the service is still disabled.
        if (accessibilityDialog != null && accessibilityDialog.isShowing()) {
            accessibilityDialog.dismiss();
        }

        // Each pause of a logged-in session starts TrackingService with trackerName "all".
        if (sharedPreferences.getBoolean(PreferencesNames.getIsLoggedIn(), false)) {
            Intent service = new Intent(mContext, TrackingService.class);
            service.putExtra("sender", "RaltadexStatusActivityonPause()");
            service.putExtra("trackerName", "all");
            mContext.startService(service);
        }

        if (subscriptions.size() > 0) {
            for (Subscription subscription : subscriptions) {
                if (!subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                }
            }
        }
    }

    /**
     * Starts three independent database streams; observeOn moves every result to the main thread
     * because each handler touches views or starts an activity, and errors go to
     * RxUtil.generalErrorHandler.
     */
    private void queryData() {

        // Uncompleted questionnaires older than the current time; a non-empty result opens
        // RecallQuestionnaireActivity.
        subscriptions.add(DbRxJavaManipulator.getInstance().getQuestionnairesUncompletedOlderThanOrderedByTimeObservable(Calendar.getInstance().getTimeInMillis())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(questionnaireList -> checkQuestionnaireList(questionnaireList), throwable -> RxUtil.generalErrorHandler(throwable)));


        // Only the most recent event is fetched; setStats uses its id as the data-point count.
        subscriptions.add(DbRxJavaManipulator.getInstance().getLastTopNEventsObservable(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(menthalEventList -> setStats(menthalEventList), throwable -> RxUtil.generalErrorHandler(throwable)));

        subscriptions.add(DbRxJavaManipulator.getInstance().getUncompletedQuestionnairesCountObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventsCount -> setUncompletedAndCompletedTasks(eventsCount), throwable -> RxUtil.generalErrorHandler(throwable)));


    }

    /**
     * Displays the id of the newest event as the number of collected data points, for example an
     * id of 4213 gives "4213 " plus the label. An empty list keeps the fallback text, which starts
     * with a space before the zero.
     */
    private void setStats(List<MenthalEvent> menthalEventList) {

        String collectedDatapoints = " 0 " + this.getString(R.string.datapointsCollected);

        if (menthalEventList.size() > 0) {
            collectedDatapoints = menthalEventList.get(0).getId() + " " + this.getString(R.string.datapointsCollected);
        }
        statsTextView.setText(collectedDatapoints);
    }

    /**
     * Uncompleted comes from the database count and completed is derived from totalNotifications,
     * so 5 uncompleted shows "5" remaining and 12 − 5 = 7 completed.
     */
    private void setUncompletedAndCompletedTasks(int uncompletedTasks) {
        Timber.d("uncompletedTasks: %s", uncompletedTasks);

        String remainingTasks = uncompletedTasks + " " + this.getString(R.string.remaining_tasks);
        String completedTasks = (totalNotifications - uncompletedTasks) + " " + this.getString(R.string.completed_tasks);
        tasksUncompletedTextView.setText(remainingTasks);
        tasksCompletedTextView.setText(completedTasks);

    }

    /**
     * Any overdue uncompleted questionnaire, whatever the count, opens the recall screen once per
     * delivered list.
     */
    private void checkQuestionnaireList(List<Questionnaire> questionnaireList) {
        Timber.d("questionnaire list size: %s", questionnaireList.size());
        if (questionnaireList.size() > 0) {
            Intent mIntent = new Intent(this, RecallQuestionnaireActivity.class);
            startActivity(mIntent);
        }
    }

    /**
     * Dispatches on the changed key and starts TrackingService with the matching trackerName; keys
     * that match none of the four branches are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        if (key.equals(PreferencesNames.getPreferenceTrackSession())) {

            // Session tracking starts only when the accessibility service is enabled; otherwise
            // the dialog asks the user to enable it.
            if (AccessibilityRunningChecker.isAccessibilityServiceEnabledHacky(MenthalApplication.getContext(), MonitoringAccessibilityService.class)) {

                Intent service = new Intent(mContext, TrackingService.class);
                service.putExtra("sender", "RaltadexStatusActivity");
                service.putExtra("trackerName", "trackSession");

                mContext.startService(service);
            } else {
                showAccessibilityDialog();
            }
        } else if (key.equals(PreferencesNames.getPreferenceTrackGeoLocation())) {

            // Without coarse location the permission is requested under code 11103 (only when
            // canMakeSmores is true), and onRequestPermissionsResult then writes the geo
            // preference from the resulting grant state.
            if (MenthalApplication.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Intent service = new Intent(mContext, TrackingService.class);
                service.putExtra("sender", "RaltadexStatusActivity");
                service.putExtra("trackerName", "trackGeo");
                mContext.startService(service);
            } else if (MenthalApplication.canMakeSmores()) {

                ArrayList<String> permissionsToRequest = new ArrayList<>();
                permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                askForPermissionsTrigger(permissionsToRequest, 11103);

            }
        } else if (key.equals(PreferencesNames.getPreferenceTrackApps())) {

            Intent service = new Intent(mContext, TrackingService.class);
            service.putExtra("sender", "RaltadexStatusActivity");
            service.putExtra("trackerName", "trackApps");
            mContext.startService(service);
        } else if (key.equals(PreferencesNames.getPreferenceTrackQuestionnaires())) {

            Intent service = new Intent(mContext, TrackingService.class);
            service.putExtra("sender", "RaltadexStatusActivity");
            service.putExtra("trackerName", "trackQuestionnaires");
            mContext.startService(service);
        }
    }

    /**
     * A new builder is configured on every call, but only the dialog created on the first call is
     * kept and shown again afterwards; the dialog cannot be cancelled and closes only through its
     * button.
     */
    public void onHelpButtonClicked(View view) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(false)
                .setTitle("Was macht die App Tracy und welche Daten sammelt sie?")
                .setPositiveButton(R.string.got_it,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        dialogBuilder.setMessage("Die App Tracy zeichnet auf, wie viele Apps sich auf dem Smartphone befinden und wie häufig diese verwendet werden. Sie sammelt in regelmäßigen Abständen GPS-Signale und identifiziert verschiedene Merkmale, die mit dem Smartphone verbunden sind (z.B. IMEI, MAC-Adresse oder Ad-ID).\n" +
                "Während der 3-monatigen Laufzeit der App sind außerdem bis zu 12 Kurznachfragen vorgesehen, die jeweils nur wenige Minuten dauern. Bitte bearbeiten Sie diese immer möglichst bald, wenn die App Sie dazu einlädt.\n" +
                "Alle Daten, die die App Tracy misst, werden ausschließlich im Rahmen des Projekts Datenspuren verwendet, anonymisiert ausgewertet und nach Projektende gelöscht.");

        if (helpDialog != null) {
            if (!helpDialog.isShowing()) {
                helpDialog.show();
            }
        } else {
            helpDialog = dialogBuilder.create();
            helpDialog.show();
        }
    }

    /**
     * Explains session tracking and offers the accessibility settings. Because the dialog is
     * cached after its first creation, the message chosen below only takes effect on that first
     * call.
     */
    public void showAccessibilityDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(false)
                .setTitle(R.string.do_you_want_to_enable_track_session)
                .setPositiveButton(R.string.got_it,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // Turning the preference on also triggers
                                // onSharedPreferenceChanged while the listener is registered,
                                // besides the explicit service start below.
                                sharedPreferences.edit().putBoolean(PreferencesNames.getPreferenceTrackSession(), true).apply();
                                Intent service = new Intent(mContext, TrackingService.class);
                                service.putExtra("sender", "RaltadexStatusActivity");
                                service.putExtra("trackerName", "trackSession");
                                mContext.startService(service);

                                // Open the accessibility settings, so the user can enable it.
                                Intent accessibilitySettingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                startActivity(accessibilitySettingsIntent);
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                Timber.d("Cancel accessibility permissionsDialog");
                                // The preference is written only when it is currently true, so
                                // cancelling leaves an already-off setting untouched.
                                if (sharedPreferences.getBoolean(PreferencesNames.getPreferenceTrackSession(), false)) {

                                    sharedPreferences.edit().putBoolean(PreferencesNames.getPreferenceTrackSession(), false).apply();
                                }

                            }
                        });


        // The message variant depends on isSamsungPhoneWithTTS, which checks both the manufacturer
        // and an installed package.
        if (isSamsungPhoneWithTTS(MenthalApplication.getContext())) {
            Timber.d("Samsung phone");
            dialogBuilder.setMessage(R.string.do_you_want_to_enable_track_session_samsung_message);
        } else {
            Timber.d("Not Samsung phone");
            dialogBuilder.setMessage(R.string.do_you_want_to_enable_track_session_message);
        }

        if (accessibilityDialog != null) {
            if (!accessibilityDialog.isShowing()) {
                accessibilityDialog.show();
            }
        } else {
            accessibilityDialog = dialogBuilder.create();
            accessibilityDialog.show();
        }

    }

    /**
     * Requests runtime permissions only for a non-empty list, so callers can pass whatever is
     * still missing without checking it first.
     */
    @TargetApi(Build.VERSION_CODES.M)
    void askForPermissionsTrigger(ArrayList<String> permissionsToRequest, int requestCode) {
        if (permissionsToRequest.size() > 0) {
            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), requestCode);
        }

    }

    /**
     * Reads the current grant state through MenthalApplication.hasPermission rather than
     * grantResults, and mirrors the coarse-location result into the geo-tracking preference.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Single-permission request from the geo preference change: the preference becomes
            // true when granted and false when denied.
            case 11103: {

                if (!MenthalApplication.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    sharedPreferences.edit().putBoolean(PreferencesNames.getPreferenceTrackGeoLocation(), false).apply();
                } else {
                    sharedPreferences.edit().putBoolean(PreferencesNames.getPreferenceTrackGeoLocation(), true).apply();
                }
                break;
            }
            case 11108: {

                // Only coarse location changes a preference; READ_PHONE_STATE, also requested
                // under 11108, falls to the default branches with no effect.
                for (String askedPermission : permissions) {
                    if (!MenthalApplication.hasPermission(askedPermission)) {

                        switch (askedPermission) {
                            case Manifest.permission.ACCESS_COARSE_LOCATION: {

                                sharedPreferences.edit().putBoolean(PreferencesNames.getPreferenceTrackGeoLocation(), false).apply();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    } else {

                        switch (askedPermission) {
                            case Manifest.permission.ACCESS_COARSE_LOCATION: {

                                sharedPreferences.edit().putBoolean(PreferencesNames.getPreferenceTrackGeoLocation(), true).apply();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }

                break;
            }

            // Request codes not issued by this activity are passed on to the framework.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }
    }

    /**
     * Returns true when at least one activity resolves the intent with MATCH_DEFAULT_ONLY, the
     * same flag implicit startActivity uses, so a true result means the intent can be started.
     */
    public static boolean isIntentAvailable(Context ctx, Intent intent) {
        final PackageManager mgr = ctx.getPackageManager();
        List<ResolveInfo> list =
                mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;

    }

    /**
     * Persists the flag with apply(), which writes asynchronously; onCreate reads it through
     * getProcessKilled, defaulting to false when absent.
     */
    private void setProcessKilled(boolean value, SharedPreferences preferences) {

        preferences.edit().putBoolean(PreferencesNames.getProcessKilled(), value).apply();
    }

    private boolean getProcessKilled(SharedPreferences preferences) {
        return preferences.getBoolean(PreferencesNames.getProcessKilled(), false);

    }

    /**
     * Returns true only when both checks pass: the manufacturer string matches and the named
     * package is installed.
     */
    public static boolean isSamsungPhoneWithTTS(Context context) {
        boolean answer = false;
        // Locale.ENGLISH keeps the lowercasing independent of the device locale, where case rules
        // for some letters differ.
        if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("samsung")) {
            try {
                // Only the presence of the package matters; NameNotFoundException leaves the
                // answer false.
                context.getPackageManager().getApplicationInfo("com.samsung.SMT", 0);
                answer = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return answer;
    }
}
