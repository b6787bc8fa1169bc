package de.raltadex.datenspuren.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import de.raltadex.datenspuren.MenthalApplication;
import de.raltadex.datenspuren.R;
import de.raltadex.datenspuren.TestSupport;
import de.raltadex.datenspuren.communication.MenthalRestClient;
import de.raltadex.datenspuren.services.DataCheckerIntentService;
import de.raltadex.datenspuren.utils.CryptoUtils;
import de.raltadex.datenspuren.utils.PreferencesNames;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import studyserver.StudyServer;

/**
 * The login screen against the study server stand-in on this machine
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private StudyServer server;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetDatabase();
        // "anna" is the only account and uses her name as password. Any other name, such as
        // "bertram", is refused by the server.
        server = new StudyServer(8089, Collections.singletonMap("anna", "anna"));
        server.start();
        // setup() runs create, start and resume, so the form is showing when a test begins.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Types the username and presses the login button */
    private static void logIn(LoginActivity activity, String username) {
        ((EditText) activity.findViewById(R.id.enter_your_username_text_field)).setText(username);
        activity.findViewById(R.id.my_button).performClick();
    }

    /**
     * This is the state after a failed login: the form is visible again and the progress bar is
     * gone.
     */
    private void assertFormShown() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.data_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    /** Logs in and waits for the status screen */
    public static void logInAs(LoginActivity activity, String username) throws InterruptedException {
        logIn(activity, username);
        // peek leaves the intent in place, so callers can still take it with
        // getNextStartedActivity.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void shortUsernameIsRefusedAndEmptied() throws Exception {
        // A three-character name is refused with a toast and the field is emptied.
        logIn(activity, "abc");
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.username_too_short_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) activity.findViewById(R.id.enter_your_username_text_field)).getText().toString());
    }

    @Test
    public void knownUserIsLoggedInAndSentToTheStatusScreen() throws Exception {
        logInAs(activity, "anna");
        assertEquals(RaltadexStatusActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        SharedPreferences preferences = TestSupport.preferences();
        assertTrue(preferences.getBoolean(PreferencesNames.getIsLoggedIn(), false));
        assertEquals("anna", preferences.getString(PreferencesNames.getUsername(), null));
        // Dates are stored as six characters, e.g. "01 Dec": two digits, a space and three
        // letters.
        assertEquals(6, preferences.getString(PreferencesNames.getStartingDate(), "").length());
        assertEquals(6, preferences.getString(PreferencesNames.getEndingDate(), "").length());
        for (String tracker : new String[]{PreferencesNames.getPreferenceTrackApps(), PreferencesNames.getPreferenceTrackGeoLocation(),
                PreferencesNames.getPreferenceTrackSession(), PreferencesNames.getPreferenceTrackQuestionnaires()}) {
            assertTrue(tracker, preferences.getBoolean(tracker, false));
        }
        String token = preferences.getString(PreferencesNames.getToken(), null);
        String secret = preferences.getString(PreferencesNames.getTokenSecret(), null);
        // Token and secret are 32 characters each.
        assertEquals(32, token.length());
        assertEquals(32, secret.length());
        // Decrypting the first line of this file with the username gives the token, a space, and
        // the secret.
        try (BufferedReader file = new BufferedReader(new InputStreamReader(
                MenthalApplication.getContext().openFileInput(".testTokens")))) {
            assertEquals(token + " " + secret, CryptoUtils.decrypt("anna", file.readLine()));
        }

        // Services are drained in start order. Only DataCheckerIntentService commands are kept, so
        // other services in between do not matter.
        List<String> commands = new ArrayList<>();
        Intent service;
        while ((service = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (DataCheckerIntentService.class.getName().equals(service.getComponent().getClassName())) {
                commands.add(service.getStringExtra("command"));
            }
        }
        assertEquals(List.of("checkTodayData", "sendDeviceFeatures", "sendInstalledApps"), commands);
    }

    @Test
    public void loginEndsWhereTheShortMonthIsShort() throws Exception {
        Locale locale = Locale.getDefault();
        // Under Japanese the short month name is not three Latin letters, and the login must still
        // complete. The default is restored in finally so later tests run under the usual locale.
        Locale.setDefault(Locale.JAPAN);
        try {
            logInAs(activity, "anna");
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(TestSupport.preferences().getBoolean(PreferencesNames.getIsLoggedIn(), false));
    }

    @Test
    public void wrongPasswordShowsTheServersAnswerAndTheFormAgain() throws Exception {
        logIn(activity, "bertram");
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast joins the local error text and the server's message. The space before the last
        // dot is part of the expected text.
        assertEquals(activity.getString(R.string.wrong_password_error) + ". Invalid username or password .",
                ShadowToast.getTextOfLatestToast());
        // The form comes back after the toast, so it is waited for separately.
        TestSupport.waitFor(() -> activity.findViewById(R.id.data_layout).getVisibility() == View.VISIBLE);
        assertFormShown();
        assertFalse(TestSupport.preferences().getBoolean(PreferencesNames.getIsLoggedIn(), false));
    }

    @Test
    public void serverDownShowsTheErrorAndTheFormAgain() throws Exception {
        // The server is stopped before the click, so the request cannot connect. The toast then
        // starts with the error text, two spaces and "Error: ".
        server.stop();
        logIn(activity, "anna");
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.error) + "  Error: "));
        TestSupport.waitFor(() -> activity.findViewById(R.id.data_layout).getVisibility() == View.VISIBLE);
        assertFormShown();
    }

    @Test
    public void withoutNetworkTheDataDialogOpensTheSettings() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the data dialog opens instead of a request being sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        logIn(activity, "anna");
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.data_title), shadowOf(dialog).getTitle().toString());
        assertEquals("Einstellungen", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // The positive button opens the data roaming settings and leaves the form in place.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFormShown();
    }

    @Test
    public void registeredAccountCanLogIn() throws Exception {
        List<String> answers = new ArrayList<>();
        // The account is registered through the REST client directly. The callback result arrives
        // through the main looper, which waitFor runs.
        MenthalRestClient.get().register("carla", "carla@example.org", "carla", "1", "nonce", "challenge",
                new Callback<String>() {
                    @Override
                    public void success(String answer, Response response) {
                        answers.add(response.getStatus() + " " + answer);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        answers.add("failure " + error.getMessage());
                    }
                });
        TestSupport.waitFor(() -> !answers.isEmpty());
        // The server answers a new account with status 201 and the username as body.
        assertEquals("201 carla", answers.get(0));

        logInAs(activity, "carla");
        assertNotNull(TestSupport.preferences().getString(PreferencesNames.getToken(), null));
    }
}
