/*
 * Holds a CompletionListener, which can be replaced, with its own lock object.
 */
package tasks;

public class CompletionListenerEntry {

    public final Object lock = new Object();

    public CompletionListener listener;

    public CompletionListenerEntry(final CompletionListener listener) {
        this.listener = listener;
    }
}
