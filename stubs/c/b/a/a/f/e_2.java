/*
 * Stand-in for Google Play services (see README): a task of the location service, under the name
 * that the module's code calls. The stand-in finishes its tasks before returning them.
 */
package c.b.a.a.f;

public class e_2<T> {

    private final Exception exception;

    /**
     * A finished task; a null exception means it succeeded.
     */
    public e_2(Exception exception) {
        this.exception = exception;
    }

    /** Whether the task succeeded. */
    public boolean d() {
        return exception == null;
    }

    /** The exception the task failed with, or null. */
    public Exception a() {
        return exception;
    }

    /** Hands the listener this finished task. */
    public void a(a_2<T> listener) {
        listener.onComplete(this);
    }
}
