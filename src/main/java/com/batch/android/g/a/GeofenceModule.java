package com.batch.android.g.a;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Queues operations and runs them one at a time, oldest first.
 */
public abstract class GeofenceModule {

    private final Queue<GeofenceOperation> operations = new ArrayDeque<>();
    private GeofenceOperation runningOperation;

    protected synchronized void addOperation(GeofenceOperation operation) {
        operations.add(operation);
    }

    /**
     * Starts the oldest queued operation, unless one is running.
     */
    protected void executeOperations(Context context) {
        GeofenceOperation operation;
        synchronized (this) {
            if (runningOperation != null || operations.isEmpty()) {
                return;
            }
            operation = operations.poll();
            runningOperation = operation;
        }
        operation.execute(context);
    }

    /**
     * Called once by an operation that completed or failed: the next queued one starts.
     */
    void onOperationEnded(Context context) {
        synchronized (this) {
            runningOperation = null;
        }
        executeOperations(context);
    }
}
