package de.raltadex.datenspuren.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import de.raltadex.datenspuren.MenthalApplication;

import timber.log.Timber;

/**
 * Database copied from a bundled asset by SQLiteAssetHelper; the schema comes from that file, not
 * from SQL written here.
 */
public class MenthalDatabaseHelper extends SQLiteAssetHelper {

    public static final String KEY_ROWID = "id";

    // event-related
    public static final String TABLE_EVENTS = "events";
    public static final String KEY_TIME = "time";
    public static final String KEY_DATA = "data";
    public static final String KEY_TYPE = "type";
    public static final String KEY_BLOCKED = "blocked";

    // questionnaire-related
    public static final String TABLE_QUESTIONNAIRES = "questionnaires";
    public static final String KEY_QUESTIONNAIRE_APPOINTMENT = "appointment";
    public static final String KEY_QUESTIONNAIRE_CONTENT = "content";
    public static final String KEY_QUESTIONNAIRE_COMPLETED = "completed";

    // websites-related
    public static final String TABLE_WEBSITES = "websites";
    public static final String KEY_DOMAIN_NAME = "domainName";
    public static final String KEY_RANK = "rank";

    // Database Name and version
    private static final String DATABASE_NAME = "raltadex_datenspuren.sqlite3";
    /**
     * Raising this calls onUpgrade, which only logs, so schema changes need a new asset or
     * explicit upgrade code.
     */
    private static final int DATABASE_VERSION = 1;
    private static MenthalDatabaseHelper sInstance;

    /**
     * Get/Make the single database helper instance
     *
     * @return instance
     */
    public static synchronized MenthalDatabaseHelper getInstance() {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new MenthalDatabaseHelper(MenthalApplication.getContext());
        }
        return sInstance;
    }

    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static factory method "getInstance()" instead.
     */
    private MenthalDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing is migrated here; upgrades only log the old and new version numbers.
        Timber.d("Upgrading database from version %s to %s",
                oldVersion, newVersion);
    }
}
