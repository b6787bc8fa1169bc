package de.raltadex.datenspuren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import studyserver.StudyServer;

/**
 * Starts the app as a phone would: the Application from the manifest, then the launcher activity
 * and the screens it leads to, with the study server stand-in on this machine. Prints what each
 * screen shows. With -Dlogin=NAME it types NAME (an account of the stand-in, password NAME) into
 * the login screen and presses the button. Run: mvn -q test -Dtest=AppLaunch [-Dlogin=NAME]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {

    @Test
    public void launch() throws Exception {
        String login = System.getProperty("login");
        // Without -Dlogin the server knows no accounts. The one account it knows otherwise has the
        // name as its password.
        StudyServer server = new StudyServer(8089, login == null ? Collections.emptyMap() : Collections.singletonMap(login, login));
        server.start();
        try {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = show(intent);
            // The launcher may start a second screen at once. Only that one step is followed.
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                activity = show(intent);
            }
            if (login != null) {
                ((EditText) activity.findViewById(R.id.enter_your_username_text_field)).setText(login);
                activity.findViewById(R.id.my_button).performClick();
                // Either outcome ends the wait: a started screen on success, or a toast on
                // refusal. Anything else fails after ten seconds.
                TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                        || ShadowToast.getLatestToast() != null);
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // A screen is shown only if the login led to one.
                if (intent != null) {
                    show(intent);
                }
            }
        } finally {
            server.stop();
        }
    }

    private static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Run the main looper, give background work half a second, then run the looper again to
        // deliver what that work posted to the main thread.
        TestSupport.waitFor(() -> true);
        Thread.sleep(500);
        TestSupport.waitFor(() -> true);
        System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        // The latest dialog may belong to an earlier screen, so only one that is still showing is
        // printed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("dialog: " + shadow.getTitle() + " | " + shadow.getMessage() + " | ["
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
        return activity;
    }

    /**
     * An invisible view hides its whole subtree. EditText and Button are TextViews, so their text
     * and hints are printed too.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() == null ? "" : " (hint: " + text.getHint() + ")"));
        } else if (view.getContentDescription() != null) {
            System.out.println(view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
