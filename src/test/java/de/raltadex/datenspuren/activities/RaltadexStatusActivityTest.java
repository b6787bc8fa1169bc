package de.raltadex.datenspuren.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import de.raltadex.datenspuren.R;
import de.raltadex.datenspuren.TestSupport;
import de.raltadex.datenspuren.database.DbRxJavaManipulator;
import de.raltadex.datenspuren.models.MenthalEvent;
import de.raltadex.datenspuren.models.Questionnaire;
import de.raltadex.datenspuren.trackers.TrackingService;
import de.raltadex.datenspuren.trackers.session.MonitoringAccessibilityService;
import de.raltadex.datenspuren.utils.PreferencesNames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher screen of a logged-in participant, and the recall screen it opens
 */
@RunWith(RobolectricTestRunner.class)
public class RaltadexStatusActivityTest {
    private Application app;
    private DbRxJavaManipulator db;

    @Before
    public void setUp() throws Exception {
        // Forgotten first, so that getInstance below opens this test's database.
        TestSupport.forgetDatabase();
        app = RuntimeEnvironment.getApplication();
        db = DbRxJavaManipulator.getInstance();
        // commit writes synchronously, so the screen built afterwards sees the logged-in state and
        // the fixed dates.
        TestSupport.preferences().edit().putBoolean(PreferencesNames.getIsLoggedIn(), true)
                .putString(PreferencesNames.getStartingDate(), "01 Dec")
                .putString(PreferencesNames.getEndingDate(), "01 Mar").commit();
        // With the session monitor enabled and usage access allowed, neither the accessibility
        // dialog nor the usage toast appears. Single tests remove one of them.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + MonitoringAccessibilityService.class.getName());
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
    }

    private void setUsageAccess(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private static String text(RaltadexStatusActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Blocks until the insert has finished. Id 0 is passed for every questionnaire.
     */
    private void addQuestionnaire(long appointment, String link, int completed) {
        db.addQuestionnaireObservable(new Questionnaire(0, appointment, link, completed)).toBlocking().first();
    }

    @Test
    public void showsDatesDataPointsAndQuestionnairesAsTheyChange() throws Exception {
        ActivityController<RaltadexStatusActivity> controller = Robolectric.buildActivity(RaltadexStatusActivity.class).setup();
        RaltadexStatusActivity activity = controller.get();
        TestSupport.waitFor(() -> !text(activity, R.id.humanReadableStatsTextView).isEmpty());
        assertEquals("Vom 01 Dec", text(activity, R.id.startingDateTextView));
        assertEquals("bis 01 Mar", text(activity, R.id.endingDateTextView));
        // With zero data points the text begins with a space, unlike "3 " below.
        assertEquals(" 0 Datenpunkte gesammelt", text(activity, R.id.humanReadableStatsTextView));

        for (int i = 0; i < 3; i++) {
            db.createEventObservable(new MenthalEvent(i, "e" + i, 1)).toBlocking().first();
        }
        // Appointments 100 seconds ahead are not yet due, so no recall screen starts.
        long future = System.currentTimeMillis() + 100_000;
        for (int i = 0; i < 12; i++) {
            // Of the 12 questionnaires the first 2 are completed, which gives 10 open and 2 done.
            addQuestionnaire(future, "https://survey-portal.example", i < 2 ? 1 : 0);
        }
        // The data was added after the first load. pause and resume make the screen count again,
        // and that count arrives later, so it is waited for.
        controller.pause().resume();
        TestSupport.waitFor(() -> text(activity, R.id.humanReadableStatsTextView).startsWith("3 "));
        assertEquals("3 Datenpunkte gesammelt", text(activity, R.id.humanReadableStatsTextView));
        assertEquals("10 Kurznachfragen offen", text(activity, R.id.tasksUncompletedTextView));
        assertEquals("2 Kurznachfragen erledigt", text(activity, R.id.tasksCompletedTextView));
    }

    @Test
    public void helpButtonShowsTheHelpDialog() {
        RaltadexStatusActivity activity = Robolectric.buildActivity(RaltadexStatusActivity.class).setup().get();
        activity.findViewById(R.id.helpButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Was macht die App Tracy und welche Daten sammelt sie?", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void withoutTheSessionMonitorTheAccessibilityDialogLeadsToTheSettings() throws Exception {
        // An empty service list means the session monitor is off, so the dialog shows during
        // setup.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        ActivityController<RaltadexStatusActivity> controller = Robolectric.buildActivity(RaltadexStatusActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.do_you_want_to_enable_track_session), shadowOf(dialog).getTitle().toString());

        // Services started during setup are cleared, so the next one comes from the click.
        shadowOf(app).clearStartedServices();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertTrue(TestSupport.preferences().getBoolean(PreferencesNames.getPreferenceTrackSession(), false));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), service.getComponent().getClassName());
        assertEquals("trackSession", service.getStringExtra("trackerName"));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());

        // The setting is still empty, so the dialog shows again on resume.
        controller.pause().resume();
        assertTrue(dialog.isShowing());
        // The negative button turns session tracking off. The stats line stays empty.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertFalse(TestSupport.preferences().getBoolean(PreferencesNames.getPreferenceTrackSession(), true));
        assertEquals("", text(controller.get(), R.id.humanReadableStatsTextView));
    }

    @Test
    public void withoutUsageAccessTheToastAndTheSettingsShow() {
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        // The usage-access settings intent is registered so that it resolves to an activity on
        // this device.
        Intent settings = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        ResolveInfo settingsScreen = new ResolveInfo();
        settingsScreen.activityInfo = new android.content.pm.ActivityInfo();
        settingsScreen.activityInfo.packageName = "com.android.settings";
        settingsScreen.activityInfo.name = "UsageAccessSettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(settings, settingsScreen);

        RaltadexStatusActivity activity = Robolectric.buildActivity(RaltadexStatusActivity.class).setup().get();
        assertEquals(app.getString(R.string.permission_usage_access_settings), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void permissionAnswersSetTheGeoPreference() {
        RaltadexStatusActivity activity = Robolectric.buildActivity(RaltadexStatusActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Code 11108 asks for both permissions together. Denying both turns geo tracking off.
        assertEquals(11108, request.requestCode);
        String[] asked = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE};
        assertArrayEquals(asked, request.requestedPermissions);

        activity.onRequestPermissionsResult(11108, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(TestSupport.preferences().getBoolean(PreferencesNames.getPreferenceTrackGeoLocation(), true));

        // Turning the geo preference on leads to a new request, with code 11103, for coarse
        // location alone.
        TestSupport.preferences().edit().putBoolean(PreferencesNames.getPreferenceTrackGeoLocation(), true).commit();
        assertEquals(11103, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(11103, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(TestSupport.preferences().getBoolean(PreferencesNames.getPreferenceTrackGeoLocation(), false));

        // With both permissions granted and geo off, a fresh screen asks for nothing and leaves
        // geo off.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TestSupport.preferences().edit().putBoolean(PreferencesNames.getPreferenceTrackGeoLocation(), false).commit();
        activity = Robolectric.buildActivity(RaltadexStatusActivity.class).setup().get();
        assertNull("granted permissions are not asked again", shadowOf(activity).getLastRequestedPermission());
        assertFalse(TestSupport.preferences().getBoolean(PreferencesNames.getPreferenceTrackGeoLocation(), true));
    }

    @Test
    public void actionBarImageOpensTheSurveyPortal() {
        RaltadexStatusActivity activity = Robolectric.buildActivity(RaltadexStatusActivity.class).setup().get();
        // A whole tap is sent as down, move and up at (1, 1). It must open the portal page exactly
        // once.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            activity.findViewById(R.id.actionbarImageView).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        Intent survey = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, survey.getAction());
        assertEquals("https://survey-portal.example", survey.getDataString());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue("one tap opens the page once", next == null || !Intent.ACTION_VIEW.equals(next.getAction()));
    }

    @Test
    public void overdueQuestionnaireIsRecalledOpenedAndCompleted() throws Exception {
        long now = System.currentTimeMillis();
        // An open questionnaire 2 seconds past due makes the screen start the recall. The 11
        // others are not yet due, so 12 are stored in all.
        addQuestionnaire(now - 2000, "https://survey-portal.example/q1", 0);
        for (int i = 0; i < 11; i++) {
            addQuestionnaire(now + 100_000, "https://survey-portal.example", 0);
        }
        ActivityController<RaltadexStatusActivity> controller = Robolectric.buildActivity(RaltadexStatusActivity.class).setup();
        Intent[] recall = new Intent[1];
        // The array carries the intent out of the lambda. nextRecall discards the other started
        // screens.
        TestSupport.waitFor(() -> (recall[0] = nextRecall(controller.get())) != null);

        RecallQuestionnaireActivity recallActivity = Robolectric.buildActivity(RecallQuestionnaireActivity.class, recall[0]).setup().get();
        // The layout's first child is the message and its second is the button that opens the
        // link.
        ViewGroup screen = (ViewGroup) ((ViewGroup) recallActivity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.recall_questionnaire_message), ((TextView) screen.getChildAt(0)).getText().toString());
        screen.getChildAt(1).performClick();
        TestSupport.waitFor(recallActivity::isFinishing);
        assertEquals("https://survey-portal.example/q1", shadowOf(recallActivity).getNextStartedActivity().getDataString());

        controller.pause().resume();
        // After the recall, 1 questionnaire is done, 11 remain open, and no further recall starts.
        TestSupport.waitFor(() -> text(controller.get(), R.id.tasksCompletedTextView).startsWith("1 "));
        assertEquals("11 Kurznachfragen offen", text(controller.get(), R.id.tasksUncompletedTextView));
        assertEquals(null, nextRecall(controller.get()));
    }

    /**
     * Drains started screens up to the first recall. The others are consumed and lost.
     */
    private static Intent nextRecall(RaltadexStatusActivity activity) {
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(RecallQuestionnaireActivity.class.getName())) {
                return started;
            }
        }
        return null;
    }
}
