/*
 * waiting also serves as the completion flag. It holds deliveries until complete swaps it for
 * null, and after that whenComplete runs new deliveries at once. Each listener becomes a delivery
 * that checks the outcome and, on a match, posts a TaskRunnable or the cancel callback to its
 * executor. Deliveries run on the thread that completes the result or that adds the listener.
 */
package tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import app.dispatch.TaskRunnable;
import coretasks.FailureCallback;
import coretasks.SuccessCallback;

/**
 * A result completed once, by setResult, setError or setCancelled; a listener added before that
 * is delivered when it completes, one added after at once.
 */
public class AsyncResultImpl extends AsyncResult {

    /**
     * Not null exactly while the result is incomplete; complete and whenComplete read and swap it
     * only under this object's lock.
     */
    private List<Runnable> waiting = new ArrayList<>();

    private boolean cancelled;

    private Object result;

    private Exception error;

    public boolean setResult(final Object result) {
        return complete(result, null, false);
    }

    public boolean setError(final Exception error) {
        // setError(null) completes with no error and no result, so it reads as a success with a
        // null value.
        return complete(null, error, false);
    }

    public boolean setCancelled() {
        return complete(null, null, true);
    }

    private boolean complete(final Object result, final Exception error, final boolean cancelled) {
        final List<Runnable> deliveries;
        synchronized (this) {
            // A second completion changes nothing and returns false, so whichever call completes
            // first wins.
            if (this.waiting == null) {
                return false;
            }
            this.result = result;
            this.error = error;
            this.cancelled = cancelled;
            deliveries = this.waiting;
            this.waiting = null;
        }
        // Runs after the lock is released, so executors, and the getters that deliveries call, are
        // never invoked while the lock is held.
        deliveries.forEach(Runnable::run);
        return true;
    }

    private void whenComplete(final Runnable delivery) {
        synchronized (this) {
            if (this.waiting != null) {
                this.waiting.add(delivery);
                return;
            }
        }
        delivery.run();
    }

    @Override
    public synchronized Object getResult() {
        // An incomplete result returns null here, because all three fields still hold their
        // defaults.
        if (this.cancelled) {
            throw new CancellationException("Task is cancelled");
        }
        if (this.error != null) {
            throw new ExecutionFailure(this.error);
        }
        return this.result;
    }

    @Override
    public synchronized Exception getError() {
        return this.error;
    }

    @Override
    public synchronized boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void addSuccessListener(final Executor executor, final SuccessCallback listener) {
        final SuccessListenerEntry entry = new SuccessListenerEntry(listener);
        whenComplete(() -> {
            // Success means neither cancelled nor failed, so a null value set by setResult also
            // counts.
            if (!isCancelled() && getError() == null) {
                executor.execute(new TaskRunnable(entry, this));
            }
        });
    }

    @Override
    public void addFailureListener(final Executor executor, final FailureCallback listener) {
        final FailureListenerEntry entry = new FailureListenerEntry(listener);
        whenComplete(() -> {
            if (getError() != null) {
                executor.execute(new TaskRunnable(entry, this));
            }
        });
    }

    @Override
    public void addCancelListener(final Executor executor, final CancelListener listener) {
        whenComplete(() -> {
            if (isCancelled()) {
                executor.execute(listener::onCanceled);
            }
        });
    }
}
