/*
 * Creates a single-thread executor on the first call and returns it on every later one, so tasks
 * run one at a time in order; the lock stops concurrent first calls from creating two.
 */
package com.batch.android.c;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Holds the one background executor the module shares.
 */
public final class AsyncExecutors {

    private static Executor executor;

    private AsyncExecutors() {
    }

    public static synchronized Executor getExecutor(Context context) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }
}
