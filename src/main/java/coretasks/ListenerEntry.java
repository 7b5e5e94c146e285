/*
 * Holds a listener, which can be replaced, together with its own lock object.
 */
package coretasks;

public class ListenerEntry {

    public final Object lock = new Object();

    public Object listener;

    public ListenerEntry(final Object listener) {
        this.listener = listener;
    }
}
