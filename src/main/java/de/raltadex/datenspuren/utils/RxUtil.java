package de.raltadex.datenspuren.utils;

import java.util.concurrent.Callable;

import rx.Observable;

import timber.log.Timber;

public class RxUtil {

    /**
     * fromCallable defers the work: the callable runs on each subscription, not when this method
     * returns.
     */
    public static <T> Observable<T> makeObservableFromCallable(Callable<T> callable) {
        return Observable.fromCallable(callable);
    }

    public static void generalErrorHandler(Throwable throwable) {
        Timber.e(throwable, "Error in observable: %s", throwable.getMessage());
    }
}
