package de.raltadex.datenspuren.utils;

import android.util.Log;

import org.acra.ACRA;

import timber.log.Timber;

/**
 * Drops verbose and debug logs, logs the rest and reports errors that carry a throwable to ACRA
 */
public class CrashReportingTree extends Timber.Tree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (priority == Log.VERBOSE || priority == Log.DEBUG) {
            return;
        }
        Log.println(priority, tag == null ? "Datenspuren" : tag, message);
        if (priority == Log.ERROR && t != null) {
            ACRA.getErrorReporter().handleSilentException(t);
        }
    }
}
