/*
 * Runs the sign-in screen: it checks the typed user name, posts an OAuth-style form to the
 * server's access-token endpoint with OkHttp, and reacts to the reply. The network callback runs
 * off the main thread, so it reports back through runOnUiThread helpers or by sending numbered
 * messages to a Handler bound to the main looper. On a 200 or 202 reply the token and token secret
 * are stored in preferences and in an encrypted private file. Tracking defaults and start and end
 * dates are also written, data-checking service commands are started, and the status screen
 * replaces this one. Every failure path restores the form and shows a toast.
 */
package de.raltadex.datenspuren.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.raltadex.datenspuren.MenthalApplication;
import de.raltadex.datenspuren.R;
import de.raltadex.datenspuren.communication.security.MenthalSSLTrust;
import de.raltadex.datenspuren.database.DbRxJavaManipulator;
import de.raltadex.datenspuren.models.MenthalEvent;
import de.raltadex.datenspuren.services.DataCheckerIntentService;
import de.raltadex.datenspuren.utils.ConnectivityCheckerUtils;
import de.raltadex.datenspuren.utils.CryptoUtils;
import de.raltadex.datenspuren.utils.FontsUtils;
import de.raltadex.datenspuren.utils.PreferencesNames;
import de.raltadex.datenspuren.utils.RxUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import rx.schedulers.Schedulers;

import timber.log.Timber;

public class LoginActivity extends Activity {

    /**
     * Receives the numbered messages sent from the network callback. It holds the activity only
     * through a weak reference, so a message that arrives after the activity has been collected is
     * ignored instead of keeping it alive.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<LoginActivity> mActivity;

        public ActivityHandler(LoginActivity activity) {
            mActivity = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity activity = mActivity.get();
            if (activity != null) {
                // Message 1 hides the spinner and opens the status screen, 5 only restores the
                // form after an error, and 4 writes the post-login preferences and starts
                // background work; any other value is ignored.
                switch (msg.what) {
                    // Sent right after message 4, so the logged-in flag and user name are already
                    // queued for saving when this finishes the activity.
                    case 1:
                        activity.showHideProgress();
                        activity.showRaltadexStatusActivity();
                        Timber.d("Registration succeeded. Case 1:");
                        break;
                    case 5:
                        activity.showHideProgress();
                        break;
                    case 4:
                        Timber.d("Login succeeded. Case 4:");
                        // Turns every tracking flag on before the service commands below start.
                        activity.setDefaultPreferences();
                        // Each command goes to the same intent service as its own Intent, told
                        // apart by the "command" extra; the "sender" extra names this screen.
                        Intent todayDataIntent = new Intent(MenthalApplication.getContext(), DataCheckerIntentService.class);
                        todayDataIntent.putExtra("command", "checkTodayData");
                        todayDataIntent.putExtra("sender", "menthal/LoginActivity");
                        MenthalApplication.getContext().startService(todayDataIntent);
                        Intent deviceFeaturesIntent = new Intent(MenthalApplication.getContext(), DataCheckerIntentService.class);
                        deviceFeaturesIntent.putExtra("command", "sendDeviceFeatures");
                        deviceFeaturesIntent.putExtra("sender", "menthal/LoginActivity");
                        MenthalApplication.getContext().startService(deviceFeaturesIntent);
                        Intent installedAppsIntent = new Intent(MenthalApplication.getContext(), DataCheckerIntentService.class);
                        installedAppsIntent.putExtra("command", "sendInstalledApps");
                        installedAppsIntent.putExtra("sender", "menthal/LoginActivity");
                        MenthalApplication.getContext().startService(installedAppsIntent);
                        // Both writes use apply, so they are saved asynchronously after the
                        // services have been started.
                        activity.setLoggedInInPreferences();
                        // Saves the username field, which onLoginButtonClicked set to the trimmed
                        // text of the input field.
                        activity.setUserInPreferences();
                        break;
                }
            }
        }
    }

    /**
     * Built while the activity is constructed on the main thread, so the no-argument Handler binds
     * to the main looper and handleMessage runs there even when messages come from OkHttp's worker
     * thread.
     */
    private final ActivityHandler mHandler = new ActivityHandler(this);
    private Context applicationContext;
    /**
     * Opened in onCreate; getPassphrase reopens it if it is still null.
     */
    private SharedPreferences mPreferences;
    private EditText usernameTextField;
    private String username;
    private String passphrase;
    private View progressBar;
    private View dataLayout;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used for preferences and the connectivity check so they do
        // not hold on to this activity.
        applicationContext = this.getApplicationContext();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
        }

        // Same file name as setTokenInPreferences uses, so both read and write one preferences
        // store.
        mPreferences = applicationContext.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);

        invalidateOptionsMenu();
        setContentView(R.layout.activity_login);
        progressBar = findViewById(R.id.progress_bar);
        dataLayout = findViewById(R.id.data_layout);
        usernameTextField = (EditText) findViewById(R.id.enter_your_username_text_field);
        usernameTextField.setTypeface(FontsUtils.LATO_REGULAR(this));
        Button loginButton = (Button) findViewById(R.id.my_button);
        loginButton.setTypeface(FontsUtils.LATO_LIGHT(this));

        // Records a "loginStarted" event with the current time. observeOn only moves result
        // delivery to the io scheduler; the result is discarded and errors go to the shared
        // handler.
        MenthalEvent event = new MenthalEvent(System.currentTimeMillis(), "loginStarted", 1022);
        DbRxJavaManipulator.getInstance().createEventObservable(event).observeOn(Schedulers.io())
                .subscribe(aLong -> {}, throwable -> RxUtil.generalErrorHandler(throwable));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void onLoginButtonClicked(View view) {
        // Reads the stored passphrase, or the fixed default from getPassphrase when none is saved.
        passphrase = getPassphrase();
        username = usernameTextField.getText().toString().trim();
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view has focus; the resulting
            // NullPointerException is caught and logged, and login continues with the keyboard
            // possibly still shown.
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // hide keyboard after button click
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            Timber.e(npe.getMessage());
        }

        // Trimming happens first, so "  abc  " becomes "abc", has length 3, is rejected, and the
        // field is cleared.
        if (!userNameIsValid(username)) {
            showToast(getString(R.string.username_too_short_error));
            usernameTextField.setText("");
        } else {
            // The click already runs on the main thread; posting defers the work until the current
            // event has finished.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    dataLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    // Must be set here, before loginOkHttp, because saveAuthTokens reads this
                    // field when a successful reply arrives.
                    encryptionKey = username;
                    Timber.d("username: %s password: %s", username, username);
                    loginOkHttp(username, username);
                }
            });
        }
    }

    /**
     * Finishing first removes the login screen from the back stack; the status activity is still
     * started from this context.
     */
    private void showRaltadexStatusActivity() {
        finish();
        Intent intent = new Intent(this, RaltadexStatusActivity.class);
        startActivity(intent);
    }

    /**
     * Shown when loginOkHttp finds no connection. Tapping outside cannot dismiss it, and either
     * button restores the login form.
     */
    public void showAlertDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
        alertDialogBuilder.setCancelable(false)
                .setTitle(getString(R.string.data_title))
                .setMessage(getString(R.string.data_message))
                .setPositiveButton(getString(R.string.open_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // This intent will open the data roaming settings.
                        Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                        // Below Jelly Bean the intent is pointed explicitly at the phone app's
                        // settings class instead of relying on the action alone.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            intent.setClassName("com.android.phone", "com.android.phone.Settings");
                        }
                        try {
                            // Restores the form before leaving, so returning to this screen shows
                            // the input fields rather than the spinner started by the click.
                            showHideProgress();
                            startActivityForResult(intent, 100);
                        } catch (ActivityNotFoundException e) {
                            showToast("Activity not found. Please check your settings and turn data on");
                        }
                    }
                })
                .setNegativeButton(getString(R.string.create_new_account_alert_button_still_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        showHideProgress();
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Checks connectivity first and falls back to the settings dialog. Otherwise it builds the
     * request on the main thread and hands it to enqueue, so the call runs on OkHttp's thread and
     * the reply arrives through the callback below.
     */
    public void loginOkHttp(final String username, final String password) {
        if (ConnectivityCheckerUtils.checkInternetConnection(applicationContext)) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = MenthalSSLTrust.getInstance().getMenthalOkHttpClient();
                    // These timeouts are set on the client returned by getMenthalOkHttpClient
                    // before every login call.
                    client.setConnectTimeout(15, TimeUnit.SECONDS);
                    client.setReadTimeout(30, TimeUnit.SECONDS);
                    client.setWriteTimeout(15, TimeUnit.SECONDS);

                    // The timestamp is in whole seconds, so 1,234,567 ms becomes "1234".
                    String timestamp = Long.toString(System.currentTimeMillis() / 1000);
                    // A fresh 12-character random nonce for each request.
                    String nonce = CryptoUtils.getInstance(MenthalApplication.getContext()).getRandomString(12);

                    // The OAuth parameters travel in the form-encoded body rather than in a
                    // header; oauth_callback and oauth_token are sent empty.
                    RequestBody formBody = new FormEncodingBuilder()
                            .add("x_auth_mode", "client_auth")
                            .add("x_auth_username", username)
                            .add("x_auth_password", password)
                            .add("oauth_callback", "")
                            .add("oauth_consumer_key", "consumer")
                            .add("oauth_token", "")
                            .add("oauth_signature_method", "PLAINTEXT")
                            .add("oauth_timestamp", timestamp)
                            .add("oauth_nonce", nonce)
                            .add("oauth_version", "1.0")
                            .add("oauth_signature", "secret&")
                            .build();

                    Timber.d("timestamp: %s nonce: %s", timestamp, nonce);

                    // The endpoint is the domain string resource followed by
                    // "/oauth/access_token/".
                    Request request = new Request.Builder()
                            .url(MenthalApplication.getContext().getString(R.string.trusted_connection_domain) + "/oauth/access_token/")
                            .post(formBody)
                            .build();

                    client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            e.printStackTrace();
                            Timber.e(e.getMessage());
                            showToast(MenthalApplication.getContext().getString(R.string.error) + "  " + "Error: " + e.getLocalizedMessage());
                            showHideProgress();
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            final int statusCode = response.code();

                            // isSuccessful is true for any code from 200 to 299.
                            if (response.isSuccessful()) {
                                // An OkHttp body can be read only once, so it is kept in a local
                                // string.
                                final String responseString = response.body().string();
                                Timber.d("Success: code: %s headers: %s", statusCode, response.headers().toString());
                                for (String headerName : response.headers().names()) {
                                    Timber.d("response header name: %s header: %s", headerName, response.header(headerName));
                                }
                                // The body is read as '&'-joined key=value pairs by position: the
                                // secret first, the token second, whatever the keys are.
                                // "oauth_token_secret=s1&oauth_token=t1" gives secret "s1" and
                                // token "t1". With fewer than two pairs, or a pair without '=', an
                                // ArrayIndexOutOfBoundsException is thrown here, before anything
                                // is stored.
                                String[] tokens = responseString.split("&");
                                String oauth_token_secret = tokens[0].split("=")[1];
                                String oauth_token = tokens[1].split("=")[1];

                                // Tokens and dates are stored before any message is sent, so the
                                // status screen opened by message 1 can find them.
                                setTokenInPreferences(oauth_token);
                                setTokenSecretInPreferences(oauth_token_secret);
                                saveAuthTokens(oauth_token, oauth_token_secret);
                                setDatesInPreferences();
                                // Other 2xx codes such as 201 still store the tokens but send no
                                // message, so the spinner stays shown.
                                if (statusCode == 200 || statusCode == 202) {
                                    // A new Message is obtained for each send because a sent
                                    // message cannot be reused. Message 4 is queued before 1, so
                                    // the preferences and services are handled before the activity
                                    // finishes.
                                    Message msg = Message.obtain();
                                    msg.what = 4;
                                    mHandler.sendMessage(msg);
                                    msg = Message.obtain();
                                    msg.what = 1;
                                    mHandler.sendMessage(msg);
                                }
                            } else {
                                // On an error code the response body becomes the reason text shown
                                // in the toast.
                                final String statusPhrase = response.body().string();
                                Timber.d("Error: %s code: %s headers: %s", statusPhrase, statusCode, response.headers().toString());
                                for (String headerName : response.headers().names()) {
                                    Timber.d("response header name: %s header: %s", headerName, response.header(headerName));
                                }
                                final Message msg = Message.obtain();
                                // 403 and 400 both show the wrong-password text followed by the
                                // server body, and any other code shows the generic error text.
                                // Every branch sends message 5 to restore the form.
                                if (statusCode == 403) {
                                    showToast(MenthalApplication.getContext().getString(R.string.wrong_password_error) + ". " + statusPhrase + " .");
                                    msg.what = 5;
                                    mHandler.sendMessage(msg);
                                } else if (statusCode == 400) {
                                    showToast(MenthalApplication.getContext().getString(R.string.wrong_password_error) + ". " + statusPhrase + " .");
                                    msg.what = 5;
                                    mHandler.sendMessage(msg);
                                } else {
                                    showToast(MenthalApplication.getContext().getString(R.string.error) + ". " + statusPhrase);
                                    msg.what = 5;
                                    mHandler.sendMessage(msg);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            showAlertDialog();
        }
    }

    /**
     * Only hides the spinner and shows the form, never the reverse. It posts to the UI thread so
     * the OkHttp callback can call it.
     */
    public void showHideProgress() {
        LoginActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                dataLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Posts to the UI thread so the network callback can call it. It uses the application context,
     * so the toast is not tied to this activity.
     */
    public void showToast(final String result) {
        LoginActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(MenthalApplication.getContext(), result, Toast.LENGTH_LONG).show();
            }
        });

    }

    private void setLoggedInInPreferences() {
        mPreferences.edit().putBoolean(PreferencesNames.getIsLoggedIn(), true).apply();
    }

    private void setUserInPreferences() {
        mPreferences.edit().putString(PreferencesNames.getUsername(), username).apply();
    }

    /**
     * One editor batches all five tracking flags into a single apply.
     */
    private void setDefaultPreferences() {
        SharedPreferences.Editor spEditor = mPreferences.edit();
        spEditor.putBoolean(PreferencesNames.getPreferenceTrackApps(), true);
        spEditor.putBoolean(PreferencesNames.getPreferenceTrackSocialInteractions(), true);
        spEditor.putBoolean(PreferencesNames.getPreferenceTrackGeoLocation(), true);
        spEditor.putBoolean(PreferencesNames.getPreferenceTrackSession(), true);
        spEditor.putBoolean(PreferencesNames.getPreferenceTrackQuestionnaires(), true);
        spEditor.apply();
    }

    /**
     * Needs strictly more than three characters: "abc" fails and "abcd" passes.
     */
    private boolean userNameIsValid(String username) {
        return username.length() > 3;
    }

    /**
     * Opens the preferences lazily if onCreate has not yet done so, and returns the saved
     * passphrase or a fixed default when none is stored.
     */
    private String getPassphrase() {
        if (mPreferences == null) {
            mPreferences = this.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        }
        return mPreferences.getString(PreferencesNames.getPassphrase(), "idonthaveacat");
    }

    /**
     * Goes through the application context instead of mPreferences; the file name is the same, so
     * both reach one store.
     */
    private void setTokenInPreferences(String token) {
        SharedPreferences preferences = MenthalApplication.getContext().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        preferences.edit().putString(PreferencesNames.getToken(), token).apply();
    }

    private void setTokenSecretInPreferences(String tokenSecret) {
        mPreferences.edit().putString(PreferencesNames.getTokenSecret(), tokenSecret).apply();
    }

    /**
     * Both dates use the "dd MMM" pattern, and the end date is three calendar months later.
     * Calendar.add clamps to the month's last day, so 30 Nov gives the end date 28 Feb, or 29 Feb
     * in a leap year. Each string is cut to at most six characters, so a month abbreviation longer
     * than three letters is truncated.
     */
    private void setDatesInPreferences(){
        final Calendar calendar = Calendar.getInstance();
        String startingDate = getDate(calendar, "dd MMM");
        // Add 3 months
        calendar.add(Calendar.MONTH, 3);
        String endingDate = getDate(calendar, "dd MMM");
        mPreferences.edit().putString(PreferencesNames.getStartingDate(), startingDate.substring(0, Math.min(6, startingDate.length()))).apply();
        mPreferences.edit().putString(PreferencesNames.getEndingDate(), endingDate.substring(0, Math.min(6, endingDate.length()))).apply();
        Timber.d("startingDate: %s endingDate: %s", startingDate, endingDate);
    }

    public static String getDate(Calendar calendar, String dateFormat) {
        // A new SimpleDateFormat is made on every call, in the default locale and time zone; the
        // class is not thread-safe, so a shared instance would not be.
        DateFormat formatter = new SimpleDateFormat(dateFormat);
        return formatter.format(calendar.getTime());
    }

    /**
     * Assigned from the user name in onLoginButtonClicked before each login request, and read only
     * by saveAuthTokens.
     */
    private String encryptionKey;

    /**
     * Joins the token and secret with a space, encrypts them with encryptionKey, and writes them
     * to a private file. A write without append mode replaces earlier contents. Exceptions are
     * only printed, so a failed write does not stop login; the preferences still hold the tokens.
     */
    private void saveAuthTokens(String token, String tokenSecret) {
        String fileName = ".testTokens";
        // try-with-resources closes the stream even when the write throws.
        try (FileOutputStream fos = MenthalApplication.getContext().openFileOutput(fileName, Context.MODE_PRIVATE)) {
            fos.write(CryptoUtils.encrypt(encryptionKey, token + " " + tokenSecret).getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
