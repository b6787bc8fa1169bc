/*
 * Stand-in for the platform's hidden com.android.internal.util.Predicate (stubs/, see README).
 * ACRA 4.9.2 filters the lines it reads with it; Android 15, the host that Robolectric runs here,
 * no longer ships it.
 */
package com.android.internal.util;

public interface Predicate<T> {

    boolean apply(T t);
}
