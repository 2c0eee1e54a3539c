package com.android.internal.util;

/**
 * Stand-in for Android's com.android.internal.util.Predicate, which current Android no longer
 * holds: a test on a value.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
