/*
 * Wraps an encrypted events database in RxJava observables that run on one shared single-thread
 * scheduler, so database work executes one task at a time in the order it is scheduled. Each
 * public ...Observable method builds a Callable, turns it into an Observable through RxUtil and
 * subscribes it on getScheduler(). Every Callable first calls unlockDatabase(). That method opens
 * the adapter with the passphrase kept in shared preferences. When the open fails, it either
 * restores the passphrase from an encrypted file or deletes the database and creates a new
 * passphrase. The static context, preferences and adapter are filled by the private constructor,
 * which runs only through getInstance(), so they are set before any Callable runs.
 */
package de.raltadex.datenspuren.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.gson.Gson;

import de.raltadex.datenspuren.MenthalApplication;
import de.raltadex.datenspuren.models.MenthalEvent;
import de.raltadex.datenspuren.models.Questionnaire;
import de.raltadex.datenspuren.models.Website;
import de.raltadex.datenspuren.utils.CryptoUtils;
import de.raltadex.datenspuren.utils.PreferencesNames;
import de.raltadex.datenspuren.utils.RxUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import net.sqlcipher.SQLException;

import org.acra.ACRA;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class DbRxJavaManipulator {

    /**
     * Set to true after a passphrase read back from the file has been written into preferences, so
     * a second failed open skips the restore and deletes the database instead. It is cleared after
     * a successful open or when a new passphrase is created.
     */
    private static boolean passwordReset = false;
    private static DbRxJavaManipulator mInstance = null;
    /**
     * The adapter shared by every Callable. unlockDatabase() opens it lazily and can replace it if
     * it is null.
     */
    private static EventsDbAdapter mDbEventsAdapter = null;
    private static SharedPreferences preferences;
    private static Context mContext;
    /**
     * Created on first use by getScheduler() and then reused for the life of the process.
     */
    private static Scheduler mScheduler;
    /**
     * Used only by createEventFromArrayList() to turn the data list into a JSON string before it
     * is stored.
     */
    private Gson GSON;

    /**
     * Holds the count of stack frames walked until the first frame of this class was found,
     * measured once when the class loads.
     */
    private static final int CLIENT_CODE_STACK_INDEX;

    // Stack depth of this class, used to find who called getInstance()
    static {
        int i=0;
        // The counter is raised before the class check, so it ends one past the matching index. If
        // this class's frame sits at index 2, the loop breaks with i at 3.
        for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
            i++;
            if (ste.getClassName().equals(DbRxJavaManipulator.class.getName())) {
                break;
            }
        }
        CLIENT_CODE_STACK_INDEX = i;
    }

    /**
     * Reads a fresh stack trace and returns the method name at index CLIENT_CODE_STACK_INDEX + 1.
     * With an index of 3, the name of frame 4 is returned. The frame this names depends on the
     * current call depth lining up with the depth measured in the static initializer.
     */
    public static String getCallerMethodName() {
        return Thread.currentThread().getStackTrace()[CLIENT_CODE_STACK_INDEX + 1].getMethodName();
    }

    /**
     * Fills the static context, preferences and adapter from the application context. Preferences
     * must be set here, because getPassphrase() and savePassPhraseInPrefs() read the field
     * directly.
     */
    private DbRxJavaManipulator() {
        mContext = MenthalApplication.getContext();
        GSON = new Gson();
        preferences = mContext.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        mDbEventsAdapter = EventsDbAdapter.getInstance(mContext);
    }

    /**
     * Synchronized lazy singleton. It also logs the caller's method name on every call, not only
     * on the first.
     */
    public static synchronized DbRxJavaManipulator getInstance() {
        if (mInstance == null) {
            mInstance = new DbRxJavaManipulator();
            Timber.d("INSTANCE is null");
        }
        Timber.d("Call from: " + getCallerMethodName());
        return mInstance;
    }

    /**
     * A single-thread executor makes all subscribed database work run on one background thread,
     * one task after another. The method is synchronized, so concurrent first calls still create
     * only one scheduler.
     */
    private static synchronized Scheduler getScheduler() {
        if (mScheduler == null) {
            mScheduler = Schedulers.from(Executors.newSingleThreadExecutor());
        }
        return mScheduler;
    }

    /**
     * Does nothing while the adapter is already open. Being synchronized, it cannot run twice at
     * once on this instance.
     */
    private synchronized void unlockDatabase() {
        if (mDbEventsAdapter == null) {
            mDbEventsAdapter = EventsDbAdapter.getInstance(mContext);
        }
        if (!mDbEventsAdapter.isOpen()) {
            try {
                // Opens with the passphrase saved in preferences, or with the default string when
                // none is saved. A successful open clears passwordReset, which allows a later
                // restore attempt again.
                mDbEventsAdapter.open(getPassphrase());
                passwordReset = false;
            } catch (SQLException sqle) {
                // An exception whose message is exactly "not an error" skips the restore attempt
                // and falls through to the deletion steps below.
                if (!"not an error".equals(sqle.getMessage())) {
                    String pass = restorePass(mContext);
                    // Restores only when the file gives a non-empty passphrase and no restore has
                    // been tried since the last successful open. It writes that passphrase into
                    // preferences and returns with the database still closed, so the next
                    // unlockDatabase() call retries the open with it.
                    if (pass != null && pass.length() != 0 && !passwordReset) {
                        // These branches only log which kind of preference passphrase failed:
                        // missing, the default string, or some other value. They do not change the
                        // control flow.
                        String passphrase = getPassphrase();
                        if (passphrase == null) {
                            Timber.e("Passphrase is null.");
                        } else if (passphrase.equals("DEFAULT_PASSPHRASE_PLACEHOLDER")) {
                            Timber.e("Passphrase is default passphrase. Not good!");
                        } else {
                            Timber.e("Passphrase is different than null and default.");
                        }
                        Timber.e("Exception in unlockDatabase1: " + sqle.toString());
                        // The exception is reported through ACRA without crashing the app.
                        ACRA.getErrorReporter().handleSilentException(sqle);

                        savePassPhraseInPrefs(pass);
                        passwordReset = true;
                        return;
                    }
                } else {
                    Timber.e("Exception in unlockDatabase1. Not an error bullshit: " + sqle.toString());
                }

                // Reached when the message was "not an error", when the file gave no passphrase,
                // or when a restore was already tried. The adapter is closed if open, deleteDb()
                // is called, and a new passphrase is stored for the next open.
                Timber.e("Exception in unlockDatabase1. We have already tried to fix it once: " + sqle.toString());
                sqle.printStackTrace();

                if (mDbEventsAdapter.isOpen()) {
                    mDbEventsAdapter.close();
                }
                mDbEventsAdapter.deleteDb();
                createAndStorePassphrase(mContext);
            } catch (Exception e) {
                if (!"not an error".equals(e.getMessage())) {
                    ACRA.getErrorReporter().handleSilentException(e);
                }
                Timber.e("Exception in unlockDatabase2: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    private void createAndStorePassphrase(Context context) {
        // The new passphrase is saved both to preferences and to the ".test" file, so
        // restorePass() can later read back the same value. passwordReset is cleared so a future
        // failure may restore again.
        String passphrase = CryptoUtils.getInstance(context).getRandomString(20);
        savePassPhraseInPrefs(passphrase);
        savePassPhraseToFile(context, passphrase);
        passwordReset = false;
    }

    /**
     * Reads the first line of ".test" and decrypts it, using the stored username as the key. The
     * username must be the same one savePassPhraseToFile() used, or "default" when none is stored
     * in either case. Returns null if the file is missing, or if reading or decrypting throws.
     */
    private String restorePass(Context context) {
        String pass = null;
        SharedPreferences preferences = context.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        String username = preferences.getString(PreferencesNames.getUsername(), "default");
        try (FileInputStream in = context.openFileInput(".test");
             InputStreamReader inputStreamReader = new InputStreamReader(in);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            // Only the first line is read, which matches the single line savePassPhraseToFile()
            // writes with no line break.
            pass = bufferedReader.readLine();
            pass = CryptoUtils.decrypt(username, pass);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            pass = null; // the line did not decrypt: it is no passphrase
            e.printStackTrace();
        }
        return pass;
    }

    /**
     * Encrypts the passphrase with the stored username, or "default", as the key. MODE_PRIVATE
     * replaces any earlier ".test" content. Errors are only printed, so a failed write leaves
     * preferences as the only copy.
     */
    private void savePassPhraseToFile(Context context, String passphrase) {
        String fileName = ".test";
        SharedPreferences preferences = context.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        String username = preferences.getString(PreferencesNames.getUsername(), "default");
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            // getBytes() uses the platform default charset. The reader in restorePass() also uses
            // the default charset, so the two sides match.
            fos.write(CryptoUtils.encrypt(username, passphrase).getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void savePassPhraseInPrefs(String passphrase) {
        // apply() writes to disk asynchronously, but the in-memory preferences hold the new value
        // at once, so the next getPassphrase() call sees it.
        preferences.edit().putString(PreferencesNames.getPassphrase(), passphrase).apply();
    }

    private String getPassphrase() {
        // This default string is what unlockDatabase() opens with when no passphrase has been
        // saved yet.
        return preferences.getString(PreferencesNames.getPassphrase(), "DEFAULT_PASSPHRASE_PLACEHOLDER");
    }

    /**
     * Inserts one event. It returns the adapter's result, or 0 if the insert threw.
     */
    private Callable<Long> createEvent(final MenthalEvent event) {
        return new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // If unlocking left the database closed, the error from the adapter call below is
                // caught and 0 is returned.
                unlockDatabase();

                long number = 0;
                try {
                    number = mDbEventsAdapter.createEvent(event);
                } catch (Exception e) {
                    Timber.e("Exception in createEvent: " + e.getMessage());
                    e.printStackTrace();
                }
                return number;
            }
        };
    }

    /**
     * subscribeOn places the Callable's work on the single database thread. The callers receive
     * the Long on that thread unless they switch schedulers.
     */
    public Observable<Long> createEventObservable(MenthalEvent event) {
        return RxUtil.makeObservableFromCallable(createEvent(event)).subscribeOn(getScheduler());
    }


    /**
     * Serializes the raw list to JSON with Gson and stores it as one event with the given time and
     * type. It returns 0 if anything throws.
     */
    private Callable<Long> createEventFromArrayList(final long time, final ArrayList dataList, final int type) {
        return new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                unlockDatabase();

                long number = 0;
                try {
                    number = mDbEventsAdapter.createEvent(time, GSON.toJson(dataList), type);
                } catch (Exception e) {
                    Timber.e("Exception in createEventFromArrayList: " + e.getMessage());
                    e.printStackTrace();
                }
                return number;
            }
        };
    }

    public Observable<Long> createEventFromArrayListObservable(final long time, final ArrayList dataList, final int type) {
        return RxUtil.makeObservableFromCallable(createEventFromArrayList(time, dataList, type)).subscribeOn(getScheduler());
    }


    /**
     * Passes the whole list to the adapter in a single call. It emits the adapter's result, or 0
     * on an exception.
     */
    private Callable<Long> createEventsFromArrayListList(final List<MenthalEvent> menthalEventList) {
        return new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                unlockDatabase();

                long number = 0;
                try {
                    number = mDbEventsAdapter.createEventsFromList(menthalEventList);
                } catch (Exception e) {
                    Timber.e("Exception in createEventsFromArrayListList: " + e.getMessage());
                    e.printStackTrace();
                }
                return number;
            }
        };
    }

    public Observable<Long> createEventsFromArrayListListObservable(final List<MenthalEvent> menthalEventList) {
        return RxUtil.makeObservableFromCallable(createEventsFromArrayListList(menthalEventList)).subscribeOn(getScheduler());
    }


    /**
     * Reads rows from the adapter's getTopNEvents(size) and maps each row to a MenthalEvent. It
     * then passes all their ids to blockEvents(). An empty cursor gives an empty list and no
     * blockEvents() call.
     */
    private Callable<List<MenthalEvent>> getTopNEvents(final int size) {
        return new Callable<List<MenthalEvent>>() {
            @Override
            public List<MenthalEvent> call() throws Exception {
                unlockDatabase();

                Cursor cursor = null;
                List<MenthalEvent> menthalEventList = new ArrayList<>();
                try {
                    cursor = mDbEventsAdapter.getTopNEvents(size);
                    if (cursor.moveToFirst()) {
                        // The array is sized from the cursor's row count and filled in cursor
                        // order, so i never passes its end.
                        long[] rowIds = new long[cursor.getCount()];
                        int i = 0;
                        int index_id = cursor.getColumnIndex("id");
                        int index_time = cursor.getColumnIndex("time");
                        int index_data = cursor.getColumnIndex("data");
                        int index_type = cursor.getColumnIndex("type");
                        do {
                            MenthalEvent menthalEvent = new MenthalEvent(
                                    cursor.getLong(index_id),
                                    cursor.getLong(index_time),
                                    cursor.getString(index_data),
                                    cursor.getInt(index_type));
                            menthalEventList.add(menthalEvent);
                            rowIds[i++] = menthalEvent.getId();
                        } while (cursor.moveToNext());
                        // If blockEvents() throws, the catch below still lets the events already
                        // read be returned.
                        mDbEventsAdapter.blockEvents(rowIds);
                    }
                } catch (Exception e) {
                    Timber.e("Exception in getTopNEvents: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return menthalEventList;
            }
        };
    }

    public Observable<List<MenthalEvent>> getTopNEventsObservable(final int size) {
        return RxUtil.makeObservableFromCallable(getTopNEvents(size)).subscribeOn(getScheduler());
    }


    /**
     * Uses the same row mapping as getTopNEvents() but reads through getLastTopNEvents() and calls
     * no blockEvents(). Errors give whatever was read so far.
     */
    private Callable<List<MenthalEvent>> getLastTopNEvents(final int size) {
        return new Callable<List<MenthalEvent>>() {
            @Override
            public List<MenthalEvent> call() throws Exception {
                unlockDatabase();

                Cursor cursor = null;
                List<MenthalEvent> menthalEventList = new ArrayList<>();
                try {
                    cursor = mDbEventsAdapter.getLastTopNEvents(size);
                    if (cursor.moveToFirst()) {
                        int index_id = cursor.getColumnIndex("id");
                        int index_time = cursor.getColumnIndex("time");
                        int index_data = cursor.getColumnIndex("data");
                        int index_type = cursor.getColumnIndex("type");
                        do {
                            menthalEventList.add(new MenthalEvent(
                                    cursor.getLong(index_id),
                                    cursor.getLong(index_time),
                                    cursor.getString(index_data),
                                    cursor.getInt(index_type)));
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    Timber.e("Exception in getLastTopNEvents: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return menthalEventList;
            }
        };
    }

    public Observable<List<MenthalEvent>> getLastTopNEventsObservable(final int size) {
        return RxUtil.makeObservableFromCallable(getLastTopNEvents(size)).subscribeOn(getScheduler());
    }


    /**
     * Emits whether the rows were deleted: false if the delete threw or was rolled back.
     */
    private Callable<Boolean> removeEvents(final long[] keySet) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                unlockDatabase();

                try {
                    return mDbEventsAdapter.deleteEvents(keySet);
                } catch (Exception e) {
                    Timber.e("Exception in removeEvents: " + e.getMessage());
                    e.printStackTrace();
                }
                return false;
            }
        };
    }

    public Observable<Boolean> removeEventsObservable(final long[] keySet) {
        return RxUtil.makeObservableFromCallable(removeEvents(keySet)).subscribeOn(getScheduler());
    }


    /**
     * Emits true even when the adapter threw, because the error is only logged.
     */
    private Callable<Boolean> removeAllBlocks() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                unlockDatabase();

                try {
                    mDbEventsAdapter.removeAllBlocks();
                } catch (Exception e) {
                    Timber.e("Exception in removeAllBlocks: " + e.getMessage());
                    e.printStackTrace();
                }
                return true;
            }
        };
    }

    public Observable<Boolean> removeAllBlocksObservable() {
        return RxUtil.makeObservableFromCallable(removeAllBlocks()).subscribeOn(getScheduler());
    }


    /**
     * Calls invalidateEvent() once per key, in array order. An exception stops the loop, so
     * earlier keys stay invalidated and later ones are skipped. It still emits true. An empty
     * array does nothing.
     */
    private Callable<Boolean> invalidate(final long[] keySet) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                unlockDatabase();

                try {
                    for(long key : keySet) {
                        mDbEventsAdapter.invalidateEvent(key);
                    }
                } catch (Exception e) {
                    Timber.e("Exception in invalidate: " + e.getMessage());
                    e.printStackTrace();
                }
                return true;
            }
        };
    }

    public Observable<Boolean> invalidateObservable(final long[] keySet) {
        return RxUtil.makeObservableFromCallable(invalidate(keySet)).subscribeOn(getScheduler());
    }


    /**
     * There is no catch here, so an adapter exception leaves call() instead of being replaced by a
     * default value.
     */
    private Callable<Integer> getEventsCount() {
        return new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                unlockDatabase();
                return mDbEventsAdapter.getEventsCount();
            }
        };
    }

    public Observable<Integer> getEventsCountObservable() {
        return RxUtil.makeObservableFromCallable(getEventsCount()).subscribeOn(getScheduler());
    }


    /**
     * Takes the time of the single row from getTopNEvents(1), without blocking it. The current
     * time is the default, so with no rows or on error a call at 1000 ms emits 1000.
     */
    private Callable<Long> getFirstEventTimestamp() {
        return new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                unlockDatabase();

                Cursor cursor = null;
                long time = System.currentTimeMillis();
                try {
                    cursor = mDbEventsAdapter.getTopNEvents(1);
                    if (cursor.moveToFirst()) {
                        int index_time = cursor.getColumnIndex("time");
                        time = cursor.getLong(index_time);
                    }
                } catch (Exception e) {
                    Timber.e("Exception in getFirstEventTimestamp: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return time;
            }
        };
    }

    public Observable<Long> getFirstEventTimestampObservable() {
        return RxUtil.makeObservableFromCallable(getFirstEventTimestamp()).subscribeOn(getScheduler());
    }


    /**
     * Logs the adapter's result and emits true whether or not the insert succeeded.
     */
    private Callable<Boolean> addQuestionnaire(final Questionnaire questionnaire) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                unlockDatabase();

                try {
                    Timber.d("adding questionnaire: %s", questionnaire.toString());
                    long result = mDbEventsAdapter.addQuestionnaire(questionnaire);
                    Timber.d("result: %s", result);
                } catch (Exception e) {
                    Timber.e("Exception in addQuestionnaire: %s", e.getMessage());
                    e.printStackTrace();
                }
                return true;
            }
        };
    }

    public Observable<Boolean> addQuestionnaireObservable(final Questionnaire questionnaire) {
        return RxUtil.makeObservableFromCallable(addQuestionnaire(questionnaire)).subscribeOn(getScheduler());
    }


    /**
     * Maps the id, appointment, content and completed columns of each row into a Questionnaire. No
     * rows, or an error before the first row, give an empty list.
     */
    private Callable<List<Questionnaire>> getQuestionnaires() {
        return new Callable<List<Questionnaire>>() {
            @Override
            public List<Questionnaire> call() throws Exception {
                unlockDatabase();

                Cursor cursor = null;
                List<Questionnaire> questionnaireList = new ArrayList<>();
                try {
                    cursor = mDbEventsAdapter.getQuestionnaires();
                    if (cursor.moveToFirst()) {
                        int index_id = cursor.getColumnIndex("id");
                        int index_appointment = cursor.getColumnIndex("appointment");
                        int index_content = cursor.getColumnIndex("content");
                        int index_completed = cursor.getColumnIndex("completed");

                        do {
                            questionnaireList.add(new Questionnaire(
                                    cursor.getLong(index_id),
                                    cursor.getLong(index_appointment),
                                    cursor.getString(index_content),
                                    cursor.getInt(index_completed)));
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    Timber.e("Exception in getQuestionnaires: %s", e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return questionnaireList;
            }
        };
    }

    public Observable<List<Questionnaire>> getQuestionnairesObservable() {
        return RxUtil.makeObservableFromCallable(getQuestionnaires()).subscribeOn(getScheduler());
    }


    /**
     * Like getEventsCount(), this has no catch, so an adapter failure propagates out of call().
     */
    private Callable<Integer> getUncompletedQuestionnairesCount() {
        return new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                unlockDatabase();
                return mDbEventsAdapter.getUncompletedQuestionnairesCount();
            }
        };
    }

    public Observable<Integer> getUncompletedQuestionnairesCountObservable() {
        return RxUtil.makeObservableFromCallable(getUncompletedQuestionnairesCount()).subscribeOn(getScheduler());
    }


    /**
     * The threshold is passed unchanged to the adapter, which does the filtering and ordering. The
     * rows are mapped exactly as in getQuestionnaires().
     */
    private Callable<List<Questionnaire>> getQuestionnairesUncompletedOlderThanOrderedByTime(final long threshold) {
        return new Callable<List<Questionnaire>>() {
            @Override
            public List<Questionnaire> call() throws Exception {
                unlockDatabase();

                Cursor cursor = null;
                List<Questionnaire> questionnaireList = new ArrayList<>();
                try {
                    cursor = mDbEventsAdapter.getQuestionnairesUncompletedOlderThanOrderedByTime(threshold);
                    if (cursor.moveToFirst()) {
                        int index_id = cursor.getColumnIndex("id");
                        int index_appointment = cursor.getColumnIndex("appointment");
                        int index_content = cursor.getColumnIndex("content");
                        int index_completed = cursor.getColumnIndex("completed");

                        do {
                            questionnaireList.add(new Questionnaire(
                                    cursor.getLong(index_id),
                                    cursor.getLong(index_appointment),
                                    cursor.getString(index_content),
                                    cursor.getInt(index_completed)));
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    Timber.e("Exception in getQuestionnaires: %s", e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return questionnaireList;
            }
        };
    }

    public Observable<List<Questionnaire>> getQuestionnairesUncompletedOlderThanOrderedByTimeObservable(final long threshold) {
        return RxUtil.makeObservableFromCallable(getQuestionnairesUncompletedOlderThanOrderedByTime(threshold)).subscribeOn(getScheduler());
    }


    /**
     * Emits true regardless of whether the update threw.
     */
    private Callable<Boolean> updateQuestionnaire(final Questionnaire questionnaire) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                unlockDatabase();

                try {
                    mDbEventsAdapter.updateQuestionnaire(questionnaire);
                } catch (Exception e) {
                    Timber.e("Exception in updateQuestionnaire: %s", e.getMessage());
                    e.printStackTrace();
                }
                return true;
            }
        };
    }

    public Observable<Boolean> updateQuestionnaireObservable(final Questionnaire questionnaire) {
        return RxUtil.makeObservableFromCallable(updateQuestionnaire(questionnaire)).subscribeOn(getScheduler());
    }

    /**
     * The adapter decides how the domain name is matched. Each row's id, domainName and rank
     * become a Website, and an empty list means no match or an error.
     */
    private Callable<List<Website>> searchWebsiteByDomainName(final String domainName) {
        return new Callable<List<Website>>() {
            @Override
            public List<Website> call() throws Exception {
                unlockDatabase();

                Cursor cursor = null;
                List<Website> websiteList = new ArrayList<>();
                try {
                    cursor = mDbEventsAdapter.searchWebsiteByDomainName(domainName);
                    if (cursor.moveToFirst()) {
                        int index_id = cursor.getColumnIndex("id");
                        int index_domain_name = cursor.getColumnIndex("domainName");
                        int index_rank = cursor.getColumnIndex("rank");

                        do {
                            websiteList.add(new Website(
                                    cursor.getLong(index_id),
                                    cursor.getString(index_domain_name),
                                    cursor.getInt(index_rank)));
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    Timber.e("Exception in getWebsiteByDomainName: %s", e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return websiteList;
            }
        };
    }

    /**
     * Runs the search on the shared database thread, after any work scheduled earlier has
     * finished.
     */
    public Observable<List<Website>> searchWebsiteByDomainNameObservable(final String domainName) {
        return RxUtil.makeObservableFromCallable(searchWebsiteByDomainName(domainName)).subscribeOn(getScheduler());
    }
}
