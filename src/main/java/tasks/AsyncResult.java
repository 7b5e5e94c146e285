/*
 * Read side of an asynchronous result: getters for its outcome, and listeners for success, failure
 * and cancellation, each added together with the executor to run it on.
 */
package tasks;

import java.util.concurrent.Executor;

import coretasks.FailureCallback;
import coretasks.SuccessCallback;

public abstract class AsyncResult {

    public abstract Object getResult();

    public abstract Exception getError();

    public abstract boolean isCancelled();

    public abstract void addSuccessListener(Executor executor, SuccessCallback listener);

    public abstract void addFailureListener(Executor executor, FailureCallback listener);

    public abstract void addCancelListener(Executor executor, CancelListener listener);
}
