package de.raltadex.datenspuren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import de.raltadex.datenspuren.activities.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A user with no login is sent by the launcher from the manifest to the login screen, whose hint
 * and button carry the German texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        // Each test opens its own database. Without this, the singletons would still point into a
        // previous test's data folder.
        TestSupport.forgetDatabase();
    }

    @Test
    public void newUserIsSentFromTheLauncherToTheLoginScreen() throws Exception {
        assertEquals(MenthalApplication.class, RuntimeEnvironment.getApplication().getClass());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("de.raltadex.datenspuren");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity status = Robolectric.buildActivity(launcher, launch).setup().get();
        Intent next = shadowOf(status).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        EditText username = login.findViewById(R.id.enter_your_username_text_field);
        Button button = login.findViewById(R.id.my_button);
        assertEquals("Benutzername", username.getHint().toString());
        assertEquals("Anmelden", button.getText().toString());
        assertNotNull(username.getTypeface());
    }
}
