/*
 * Pairs a FailureCallback with a lock; addFailureListener passes the pair to a TaskRunnable.
 */
package tasks;

import coretasks.FailureCallback;

public class FailureListenerEntry {

    public final Object lock = new Object();

    public FailureCallback listener;

    public FailureListenerEntry(final FailureCallback listener) {
        this.listener = listener;
    }
}
