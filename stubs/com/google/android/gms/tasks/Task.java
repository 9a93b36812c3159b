/*
 * Stand-in for Google Play services (see README): a task of the location service. The stand-in
 * finishes its tasks before returning them.
 */
package com.google.android.gms.tasks;

public class Task<T> {

    private final Exception exception;

    /**
     * A finished task; a null exception means it succeeded.
     */
    public Task(Exception exception) {
        this.exception = exception;
    }

    /** Whether the task succeeded. */
    public boolean isSuccessful() {
        return exception == null;
    }

    /** The exception the task failed with, or null. */
    public Exception getException() {
        return exception;
    }

    /** Hands the listener this finished task. */
    public void addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
    }
}
