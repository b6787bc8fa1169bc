package de.raltadex.datenspuren.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.raltadex.datenspuren.models.MenthalEvent;
import de.raltadex.datenspuren.models.Questionnaire;

import java.util.List;

import timber.log.Timber;

public class EventsDbAdapter {

    /**
     * Declared but not read in this class.
     */
    private static int OLD_VERSION = 1;
    private static EventsDbAdapter instance;
    /**
     * Database helper object.
     */
    private MenthalDatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private Context mCtx = null;

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    private EventsDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Get/Make the single database access instance
     *
     * @param ctx The context
     * @return instance
     */
    public static synchronized EventsDbAdapter getInstance(
            Context ctx) {
        if (instance == null) {
            // Only the first caller's context is kept; later calls with another context get the
            // same instance.
            instance = new EventsDbAdapter(ctx);
            Timber.d("INSTANCE is null");
        }

        return instance;
    }

    /**
     * Open the database through the database helper if it is not open yet
     *
     * @param password password of the database (not used for opening)
     * @return this (self reference, allowing this to be chained in an
     * initialization call)
     * @throws SQLException if the database could not be opened
     */
    public synchronized EventsDbAdapter open(String password) throws SQLException {
        if (mDbHelper == null) {
            mDbHelper = MenthalDatabaseHelper.getInstance();
        }
        if (!isOpen()) {
            Timber.d("getting writable db..");
            // Opening is idempotent: an already open database is reused, so repeated open() calls
            // are cheap.
            mDb = mDbHelper.getWritableDatabase();
        }
        System.gc();
        return this;
    }

    /**
     * Is the database open?
     * @return true, if the database is open
     */
    public synchronized boolean isOpen() {
        return mDb != null && mDb.isOpen();
    }

    /**
     * Close the DB
     */
    public void close() {
        Timber.d("closing the database");
        if (isOpen()) {
            mDb.close();
        }
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * Delete the DB file
     */
    public void deleteDb() {
        if (isOpen()) {
            mDb.close();
            mDb = null;
        }
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }

        // Fetches the helper again because the field was just cleared; this re-creates it only to
        // read the database file name.
        mCtx.deleteDatabase(MenthalDatabaseHelper.getInstance().getDatabaseName());
    }

    /**
     * Create a new event using the values provided. If the event is
     * successfully created return the new rowId for that event, otherwise return
     * a -1 to indicate failure.
     *
     * @param time timestamp of the event
     * @param data data that has been captured
     * @param type type of the event
     * @return rowId or -1 if failed
     */
    public long createEvent(long time, String data, int type)
            throws SQLException {
        final ContentValues initialValues = new ContentValues();
        initialValues.put(MenthalDatabaseHelper.KEY_TIME, time);
        initialValues.put(MenthalDatabaseHelper.KEY_DATA, data);
        initialValues.put(MenthalDatabaseHelper.KEY_TYPE, type);
        // New events always start unblocked (0). blocked is 0 for sendable, 1 for blocked and 2
        // for invalidated.
        initialValues.put(MenthalDatabaseHelper.KEY_BLOCKED, "0"); // set default blocked to false
        long returnId = -1; // -1 indicates failure
        // Without an open database nothing is written and -1 is returned.
        if (mDb != null) {
            returnId = mDb.insert(MenthalDatabaseHelper.TABLE_EVENTS, null, initialValues);
        }
        return returnId;
    }

    /**
     * Create a new event from the given MenthalEvent
     *
     * @param event MenthalEvent
     * @return rowId or -1 if failed
     */
    public long createEvent(final MenthalEvent event)
            throws SQLException {
        final ContentValues initialValues = new ContentValues();
        initialValues.put(MenthalDatabaseHelper.KEY_TIME, event.getTime());
        initialValues.put(MenthalDatabaseHelper.KEY_DATA, event.getData());
        initialValues.put(MenthalDatabaseHelper.KEY_TYPE, event.getType());
        initialValues.put(MenthalDatabaseHelper.KEY_BLOCKED, "0"); // set default blocked to false
        long returnId = -1; // -1 indicates failure
        if (mDb != null) {
            returnId = mDb.insert(MenthalDatabaseHelper.TABLE_EVENTS, null, initialValues);
        }
        return returnId;
    }

    public long createEventsFromList(final List<MenthalEvent> menthalEvents) throws SQLException {
        // Returns the list size once the whole batch is committed, else -1.
        long returnId = -1; // -1 indicates failure
        if (mDb == null) {
            return returnId;
        }
        final String sql = "INSERT INTO " + MenthalDatabaseHelper.TABLE_EVENTS
                + " (time,data,type,blocked) VALUES (?,?,?,?);";

        final SQLiteStatement statement = mDb.compileStatement(sql);

        try {
            // One transaction for the whole batch: if any insert fails, nothing is committed, the
            // error is logged and -1 is returned.
            mDb.beginTransaction();
            for (MenthalEvent menthalEvent : menthalEvents) {
                // The compiled statement is reused for every row, so bindings are cleared before
                // each bind.
                statement.clearBindings();
                statement.bindLong(1, menthalEvent.getTime());
                statement.bindString(2, menthalEvent.getData());
                statement.bindLong(3, menthalEvent.getType());
                statement.bindLong(4, 0); //default value for blocked
                statement.executeInsert();
            }
            mDb.setTransactionSuccessful();
            returnId = menthalEvents.size();
        } catch (Exception e) {
            Timber.e(" createEventsFromList %s", e.getMessage());
            e.printStackTrace();
        } finally {
            mDb.endTransaction();
            statement.close();
        }

        return returnId;
    }


    /**
     * Delete the events with the given rowIds
     *
     * @param rowIds array containing the rowId's
     * @return true if deleted, false otherwise
     */
    public boolean deleteEvents(long[] rowIds) throws SQLException {
        int deletedRows = 0;
        if (mDb == null) {
            return false;
        }

        final String sql = "DELETE FROM " + MenthalDatabaseHelper.TABLE_EVENTS
                + " WHERE " + MenthalDatabaseHelper.KEY_ROWID + "=?;";

        final SQLiteStatement statement = mDb.compileStatement(sql);

        try {
            // All deletes share one transaction; a failure rolls back every row and returns false
            // because nothing is left committed.
            mDb.beginTransaction();
            for (long rowId : rowIds) {
                statement.clearBindings();
                statement.bindLong(1, rowId);
                deletedRows += statement.executeUpdateDelete();
                Timber.d("Deleted row " + rowId);
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(" deleteEvents " + e.getMessage());
            e.printStackTrace();
            deletedRows = 0; // rolled back
        } finally {
            mDb.endTransaction();
            statement.close();
        }

        // True if at least one id matched; ids that match no row are skipped silently. An empty
        // array returns false.
        return deletedRows > 0;
    }

    /**
     * Block events with the given IDs, so they are not sent to the server
     * @param rowIds
     * @return true if events were blocked, false otherwise
     * @throws SQLException
     */

    public boolean blockEvents(long[] rowIds) throws SQLException {
        int blockedEvents = 0;
        if (mDb == null) {
            return false;
        }

        final String sql = "UPDATE " + MenthalDatabaseHelper.TABLE_EVENTS
                + " SET " + MenthalDatabaseHelper.KEY_BLOCKED
                + "=?" + " WHERE " + MenthalDatabaseHelper.KEY_ROWID + "=?;";

        SQLiteStatement statement = mDb.compileStatement(sql);
        try {
            mDb.beginTransaction();
            for (long rowId : rowIds) {
                Timber.d("Block row with ID=" + rowId);

                statement.clearBindings();
                // 1 marks a row blocked, which getEventsCount and getTopNEvents then skip because
                // they select only blocked=0.
                statement.bindLong(1, 1); // set blocked to true
                statement.bindLong(2, rowId);
                blockedEvents += statement.executeUpdateDelete();
            }

            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(" blockEvents " + e.getMessage());
            e.printStackTrace();
            blockedEvents = 0; // rolled back
        } finally {
            mDb.endTransaction();
            statement.close();
        }
        Timber.d(blockedEvents + " events blocked");
        return blockedEvents > 0;
    }

    /**
     * Make any event invalid by setting the blocked field to 2
     *
     * @param rowId
     * @return true if exactly one row was updated
     * @throws SQLException
     */
    public boolean invalidateEvent(long rowId) throws SQLException {
        ContentValues args = new ContentValues();
        Timber.d("Invalidate Event with ID=" + rowId);

        args.put(MenthalDatabaseHelper.KEY_BLOCKED, 2);
        String where = MenthalDatabaseHelper.KEY_ROWID + "=?";
        String[] whereArgs = {String.valueOf(rowId)};
        // This method has no null check on mDb, unlike its siblings. Returns false if the id
        // matches no row.
        return mDb.update(MenthalDatabaseHelper.TABLE_EVENTS, args, where, whereArgs) == 1;
    }

    /**
     * Remove all event blocks by setting all values in blocked column to false
     *
     * @return true if events were unblocked, false otherwise
     * @throws SQLException
     */
    public boolean removeAllBlocks() throws SQLException {
        int unblockedEvents = 0;
        if (mDb == null) {
            return false;
        }

        final String sql = "UPDATE " + MenthalDatabaseHelper.TABLE_EVENTS
                + " SET " + MenthalDatabaseHelper.KEY_BLOCKED + "=?"
                + " WHERE " + MenthalDatabaseHelper.KEY_BLOCKED + "=?;";

        final SQLiteStatement statement = mDb.compileStatement(sql);
        try {
            mDb.beginTransaction();
            // Only rows with blocked=1 are reset; invalidated rows (2) stay excluded for good.
            statement.clearBindings();
            statement.bindLong(1, 0); // set blocked to false
            statement.bindLong(2, 1); // if it had been blocked before
            unblockedEvents += statement.executeUpdateDelete();
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(" removeAllBlocks " + e.getMessage());
            e.printStackTrace();
        } finally {
            mDb.endTransaction();
            statement.close();
        }
        Timber.d(unblockedEvents + " events unblocked");
        return unblockedEvents > 0;
    }

    /**
     * Return the count of Events (not counting blocked events)
     */
    public int getEventsCount() throws SQLException {
        Cursor mCursor = null;
        int count = 0;
        String where = MenthalDatabaseHelper.KEY_BLOCKED + "=?";
        String[] whereArgs = {"0"}; // only interested in non-blocked
        if (mDb != null) {
            try {
                // The count is taken from the cursor size, so every non-blocked row is loaded just
                // to be counted. An empty table gives 0.
                mCursor = mDb.query(true, MenthalDatabaseHelper.TABLE_EVENTS, new String[]{
                                MenthalDatabaseHelper.KEY_ROWID, MenthalDatabaseHelper.KEY_TIME,
                                MenthalDatabaseHelper.KEY_DATA, MenthalDatabaseHelper.KEY_TYPE},
                        where, whereArgs, null, null, null, null);
                if (mCursor.moveToFirst()) {
                    count = mCursor.getCount();
                }
            } catch (Exception e) {
                Timber.e("Exception in getEventsCount: " + e.getMessage());
                e.printStackTrace();
            } finally {

                if (mCursor != null) {
                    mCursor.close();
                }
            }
        }

        return count;
    }

    /**
     * Return a Cursor over the list of top n Events
     *
     * @param n number of events
     * @return Cursor over the events
     */
    public Cursor getTopNEvents(int n) throws SQLException {
        String order = MenthalDatabaseHelper.KEY_ROWID + " ASC";
        String limit = String.valueOf(n);
        String where = MenthalDatabaseHelper.KEY_BLOCKED + " =?";
        String[] whereArgs = new String[]{"0"}; // only interested in non-blocked events

        // Oldest first by row id, at most n rows, e.g. n=100 gives the 100 earliest unblocked
        // events. The caller must close the cursor.
        return mDb.query(true, MenthalDatabaseHelper.TABLE_EVENTS, new String[]{
                        MenthalDatabaseHelper.KEY_ROWID, MenthalDatabaseHelper.KEY_TIME,
                        MenthalDatabaseHelper.KEY_DATA, MenthalDatabaseHelper.KEY_TYPE},
                where, whereArgs, null, null, order, limit);

    }

    /**
     * Return a Cursor over the list of last n (>>LIFO<<) Events
     *
     * @param n number of events
     * @return Cursor over the events
     */
    public Cursor getLastTopNEvents(int n) throws SQLException {
        String order = MenthalDatabaseHelper.KEY_ROWID + " DESC";
        String limit = String.valueOf(n);
        String where = MenthalDatabaseHelper.KEY_BLOCKED + " =?";
        String[] whereArgs = new String[]{"0"}; // only interested in non-blocked events

        // Newest first by row id, so the most recently stored events come back first. The caller
        // must close the cursor.
        return mDb.query(true, MenthalDatabaseHelper.TABLE_EVENTS, new String[]{
                        MenthalDatabaseHelper.KEY_ROWID, MenthalDatabaseHelper.KEY_TIME,
                        MenthalDatabaseHelper.KEY_DATA, MenthalDatabaseHelper.KEY_TYPE},
                where, whereArgs, null, null, order, limit);
    }


    /**
     * Add questionnaire
     *
     * @param questionnaire
     * @return returnId of row
     */
    public long addQuestionnaire(Questionnaire questionnaire) throws SQLException {
        final ContentValues initialValues = new ContentValues();
        initialValues.put(MenthalDatabaseHelper.KEY_QUESTIONNAIRE_APPOINTMENT,
                questionnaire.getAppointment());
        initialValues.put(MenthalDatabaseHelper.KEY_QUESTIONNAIRE_CONTENT,
                questionnaire.getContent());
        initialValues.put(MenthalDatabaseHelper.KEY_QUESTIONNAIRE_COMPLETED,
                questionnaire.getCompleted());
        long id = -1;
        if (mDb != null) {
            id = mDb.insert(MenthalDatabaseHelper.TABLE_QUESTIONNAIRES, null, initialValues);
        }
        return id;
    }

    /**
     * Return a Cursor over all questionnaires
     *
     * @return Cursor over all questionnaires
     */
    public Cursor getQuestionnaires() throws SQLException {

        // Returns every questionnaire, completed or not; the caller must close the cursor.
        return mDb.query(true, MenthalDatabaseHelper.TABLE_QUESTIONNAIRES, new String[]{
                        MenthalDatabaseHelper.KEY_ROWID, MenthalDatabaseHelper.KEY_QUESTIONNAIRE_APPOINTMENT,
                        MenthalDatabaseHelper.KEY_QUESTIONNAIRE_CONTENT, MenthalDatabaseHelper.KEY_QUESTIONNAIRE_COMPLETED
                }, null, null, null,
                null, null, null);
    }

    /**
     * Return count of uncompleted questionnaires
     */
    public int getUncompletedQuestionnairesCount() throws SQLException {
        Cursor mCursor = null;
        int count = 0;
        String where = MenthalDatabaseHelper.KEY_QUESTIONNAIRE_COMPLETED + "=?";
        String[] whereArgs = {"0"}; // only interested in uncompleted
        if (mDb != null) {
            try {
                mCursor = mDb.query(true, MenthalDatabaseHelper.TABLE_QUESTIONNAIRES, new String[]{
                                MenthalDatabaseHelper.KEY_ROWID, MenthalDatabaseHelper.KEY_QUESTIONNAIRE_APPOINTMENT,
                                MenthalDatabaseHelper.KEY_QUESTIONNAIRE_CONTENT, MenthalDatabaseHelper.KEY_QUESTIONNAIRE_COMPLETED},
                        where, whereArgs, null, null, null, null);
                if (mCursor.moveToFirst()) {
                    count = mCursor.getCount();
                }
            } catch (Exception e) {
                Timber.e("Exception in getUncompletedQuestionnairesCount: %s", e.getMessage());
                e.printStackTrace();
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }
        }

        return count;
    }

    /**
     * @return Cursor over uncompleted questionnaires with an appointment before the given timestamp
     * @throws SQLException
     */
    public Cursor getQuestionnairesUncompletedOlderThanOrderedByTime(long timestamp) throws SQLException {
        String where = MenthalDatabaseHelper.KEY_QUESTIONNAIRE_APPOINTMENT + " < ? AND "
                + MenthalDatabaseHelper.KEY_QUESTIONNAIRE_COMPLETED + " = ?";
        // The timestamp is bound as a string; SQLite column affinity decides whether it compares
        // as a number.
        String[] whereArgs = {String.valueOf(timestamp), String.valueOf(0)};

        return mDb.query(MenthalDatabaseHelper.TABLE_QUESTIONNAIRES, new String[]{
                        MenthalDatabaseHelper.KEY_ROWID, MenthalDatabaseHelper.KEY_QUESTIONNAIRE_APPOINTMENT,
                        MenthalDatabaseHelper.KEY_QUESTIONNAIRE_CONTENT, MenthalDatabaseHelper.KEY_QUESTIONNAIRE_COMPLETED,
                },
                where, whereArgs, null, null, null, null
        );
    }


    /**
     * Update the given questionnaire in the database
     *
     * @param questionnaire questionnaire to be updated
     * @return number of updated rows or -1 if failed
     */
    public long updateQuestionnaire(Questionnaire questionnaire) throws SQLException {
        ContentValues args = new ContentValues();


        args.put(MenthalDatabaseHelper.KEY_QUESTIONNAIRE_APPOINTMENT, questionnaire.getAppointment());
        args.put(MenthalDatabaseHelper.KEY_QUESTIONNAIRE_CONTENT, questionnaire.getContent());
        args.put(MenthalDatabaseHelper.KEY_QUESTIONNAIRE_COMPLETED, questionnaire.getCompleted());

        String where = MenthalDatabaseHelper.KEY_ROWID + "=?";
        String[] whereArgs = {String.valueOf(questionnaire.getId())};

        long id = -1;
        if (mDb != null) {
            // Returns the number of rows changed, normally 1, or 0 if the id is not stored.
            id = mDb.update(MenthalDatabaseHelper.TABLE_QUESTIONNAIRES, args, where, whereArgs);
        }
        return id;
    }

    /**
     * Query the websites table for matching domain names
     *
     * @param searchString
     * @return Cursor to websites
     * @throws SQLException
     */
    public Cursor searchWebsiteByDomainName(String searchString) throws SQLException {
        String where = MenthalDatabaseHelper.KEY_DOMAIN_NAME + " LIKE ? ";
        // Prefix match: "goo" matches "google.com". LIKE wildcards typed by the user (%, _) are
        // not escaped. Best ranks come first, at most 50.
        String[] whereArgs = {searchString + "%"};
        String order = MenthalDatabaseHelper.KEY_RANK + " ASC ";
        String limit = "50";

        return mDb.query(MenthalDatabaseHelper.TABLE_WEBSITES, new String[]{
                        MenthalDatabaseHelper.KEY_ROWID,
                        MenthalDatabaseHelper.KEY_DOMAIN_NAME,
                        MenthalDatabaseHelper.KEY_RANK},
                where, whereArgs, null, null, order, limit);
    }
}
