/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (stubs/, see README). The real
 * loadLibs loads a native library built only for Android devices; the app opens its database
 * through Android's own SQLite, so there is nothing to load here.
 */
package net.sqlcipher.database;

import android.content.Context;

public class SQLiteDatabase {

    public static synchronized void loadLibs(Context context) {
    }
}
