package com.batch.android.c;

import android.util.Log;

/**
 * Writes the module's messages to the Android log under one tag.
 */
public final class Logger {

    private static final String TAG = "Batch";

    private Logger() {
    }

    /**
     * The flag marks internal messages; they are logged like any other error.
     */
    public static void error(boolean internal, String message) {
        Log.e(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable cause) {
        Log.e(TAG, message, cause);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
