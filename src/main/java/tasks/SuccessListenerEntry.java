/*
 * Pairs a SuccessCallback with a lock; addSuccessListener passes the pair to a TaskRunnable.
 */
package tasks;

import coretasks.SuccessCallback;

public class SuccessListenerEntry {

    public final Object lock = new Object();

    public SuccessCallback listener;

    public SuccessListenerEntry(final SuccessCallback listener) {
        this.listener = listener;
    }
}
