/*
 * Stand-in for Google Play services (see README): the listener of a finished task, under the
 * name that the module's code calls.
 */
package c.b.a.a.f;

public interface a_2<T> {
    void onComplete(e_2<T> task);
}
