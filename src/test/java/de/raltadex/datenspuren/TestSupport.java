package de.raltadex.datenspuren;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import de.raltadex.datenspuren.database.DbRxJavaManipulator;
import de.raltadex.datenspuren.database.EventsDbAdapter;
import de.raltadex.datenspuren.database.MenthalDatabaseHelper;
import de.raltadex.datenspuren.utils.PreferencesNames;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Robolectric makes a new Application and data folder for each test, while the app's database
 * singletons live on in the class loader: forget them, so each test opens its own database.
 */
public class TestSupport {

    /**
     * The open adapter is closed before its reference is dropped, so its connection is not left
     * open. A renamed field makes getDeclaredField throw, which fails the test.
     */
    public static void forgetDatabase() throws Exception {
        Field adapter = EventsDbAdapter.class.getDeclaredField("instance");
        adapter.setAccessible(true);
        if (adapter.get(null) != null) {
            ((EventsDbAdapter) adapter.get(null)).close();
        }
        // With all four cleared, the next getInstance builds new objects on this test's data
        // folder.
        setStatic(DbRxJavaManipulator.class, "mInstance", null);
        setStatic(DbRxJavaManipulator.class, "mDbEventsAdapter", null);
        setStatic(EventsDbAdapter.class, "instance", null);
        setStatic(MenthalDatabaseHelper.class, "sInstance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * This is the same preferences file the app reads and writes.
     */
    public static SharedPreferences preferences() {
        return MenthalApplication.getContext()
                .getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
    }

    /** Runs the main looper, then again until the condition holds, for ten seconds at most */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked only after one looper run, so results already posted to the
        // main thread count.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep lets background threads progress between looper runs.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
