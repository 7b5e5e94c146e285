/*
 * Forwards whichever outcome it receives, success, failure or cancellation, into its own
 * resultTask. AsyncResultImpl completes only once, so the first call wins and later calls return
 * false unseen. kind and continuation are stored exactly as given.
 */
package tasks;

import coretasks.FailureCallback;
import coretasks.SuccessCallback;

public class ContinuationListener implements SuccessCallback, FailureCallback, CancelListener {

    public final int kind;

    public final Object continuation;

    public final AsyncResultImpl resultTask = new AsyncResultImpl();

    public ContinuationListener(final int kind, final Object continuation) {
        this.kind = kind;
        this.continuation = continuation;
    }

    @Override
    public void onSuccess(final Object result) {
        this.resultTask.setResult(result);
    }

    @Override
    public void onFailure(final Exception error) {
        this.resultTask.setError(error);
    }

    @Override
    public void onCanceled() {
        this.resultTask.setCancelled();
    }
}
