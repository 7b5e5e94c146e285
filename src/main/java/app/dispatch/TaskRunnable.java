/*
 * Wraps one deferred action in a Runnable so it can be handed to an executor, and picks that
 * action from the constructor that built it. Each constructor stores a fixed kind code plus two
 * untyped references, and run() switches on kind and casts target and arg back to the types that
 * constructor accepted. The actions include delivering task results to listeners and chaining
 * continuations, running a Callable into a result, timing out or completing a messenger binding,
 * running the asset-pack extractor loop, pruning stale pack folders, and relaying an Intent.
 * Nothing is shared between instances, but several branches take locks owned by the objects they
 * were given.
 */
package app.dispatch;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.appcompat.widget.ServiceMessenger;

import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import assetpacks.AssetPackService;
import assetpacks.AssetStorage;
import assetpacks.BundleSessionUpdate;
import assetpacks.ChunkExtractTask;
import assetpacks.ExtractionException;
import assetpacks.ExtractorLoop;
import assetpacks.FinalizeTask;
import assetpacks.IntentRelay;
import assetpacks.MergeTask;
import assetpacks.OtherOverloadTag;
import assetpacks.OverloadTag;
import assetpacks.PurgeTask;
import assetpacks.SessionEvent;
import assetpacks.SessionManager;
import assetpacks.SliceVerifyTask;
import assetpacks.StalePackCleaner;
import coretasks.FailureCallback;
import coretasks.ListenerEntry;
import coretasks.PendingTask;
import coretasks.SuccessCallback;
import extraction.ExtractionTask;
import tasks.AsyncResult;
import tasks.AsyncResultImpl;
import tasks.CompletionListenerEntry;
import tasks.ContinuationListener;
import tasks.ExecutionFailure;
import tasks.FailureListenerEntry;
import tasks.ListenerExecutors;
import tasks.ResultMapper;
import tasks.ResultSource;
import tasks.SuccessListenerEntry;
import tasks.SuccessMapper;

/**
 * Runnable that performs one of several deferred actions, selected by {@link #kind}.
 * Constructors taking an otherwise unused tag parameter only exist to pick the right overload.
 */
public final class TaskRunnable implements Runnable {

    /**
     * Selects the branch in run(); each constructor sets a distinct value from 0 to 16, and 16 is
     * the only one that reaches the default branch.
     */
    public final int kind;

    /**
     * For listener and continuation kinds this holds the task whose outcome is read; for the
     * others it holds the object that performs the work (connection, service, manager, relay,
     * cleaner or messaging instance).
     */
    public Object target;

    /**
     * Holds the second constructor argument: the listener entry or continuation listener for task
     * kinds, otherwise the payload such as a binder, request, bundle, event, Intent or purge task.
     */
    public Object arg;

    /**
     * Kind 0: run() installs a messenger built from the binder on the connection, or shuts the
     * connection down if the binder is null or unusable.
     */
    public TaskRunnable(final MessengerConnection connection, final IBinder binder) {
        this.kind = 0;
        this.target = connection;
        this.arg = binder;
    }

    /**
     * Kind 1: run() times out this request if the connection still has it pending under its id.
     */
    public TaskRunnable(final MessengerConnection connection, final IpcRequest request) {
        this.kind = 1;
        this.target = connection;
        this.arg = request;
    }

    /**
     * Kind 2: run() maps the finished task through the listener's continuation and completes the
     * listener's result task directly with the mapped value.
     */
    public TaskRunnable(final ContinuationListener listener, final AsyncResult task) {
        this.kind = 2;
        this.arg = listener;
        this.target = task;
    }

    /**
     * Kind 3: like kind 2, but the continuation returns another AsyncResult, and the listener is
     * attached to it instead of being completed at once.
     */
    public TaskRunnable(final ContinuationListener listener, final AsyncResult task, final OverloadTag tag) {
        this.kind = 3;
        this.arg = listener;
        this.target = task;
    }

    /**
     * Kind 7: the continuation receives the task's result value rather than the task, returns a
     * new AsyncResult, and a CancellationException it throws cancels the result task.
     */
    public TaskRunnable(final ContinuationListener listener, final AsyncResult task, final OtherOverloadTag tag) {
        this.kind = 7;
        this.arg = listener;
        this.target = task;
    }

    /**
     * Kind 4 passes the whole task to a completion listener whatever its outcome; kinds 5 and 6
     * pass only its error or its result.
     */
    public TaskRunnable(final CompletionListenerEntry entry, final AsyncResult task) {
        this.kind = 4;
        this.arg = entry;
        this.target = task;
    }

    public TaskRunnable(final FailureListenerEntry entry, final AsyncResult task) {
        this.kind = 5;
        this.arg = entry;
        this.target = task;
    }

    public TaskRunnable(final SuccessListenerEntry entry, final AsyncResult task) {
        this.kind = 6;
        this.arg = entry;
        this.target = task;
    }

    /**
     * Kind 8: run() calls the Callable on the executing thread and stores its value or thrown
     * exception in the given result.
     */
    public TaskRunnable(final AsyncResultImpl result, final Callable callable) {
        this.kind = 8;
        this.target = result;
        this.arg = callable;
    }

    /**
     * Kinds 9 and 10 both act on the asset pack service; the payload type decides between
     * dispatching a pack state and starting the extractor loop.
     */
    public TaskRunnable(final AssetPackService service, final AssetPackState assetPackState) {
        this.kind = 9;
        this.target = service;
        this.arg = assetPackState;
    }

    public TaskRunnable(final AssetPackService service, final Bundle bundle) {
        this.kind = 10;
        this.target = service;
        this.arg = bundle;
    }

    /**
     * Kind 11 hands only the event's session id to the manager; kind 12 passes the relay's own
     * context together with the Intent to its handler.
     */
    public TaskRunnable(final SessionManager sessionManager, final SessionEvent event) {
        this.kind = 11;
        this.target = sessionManager;
        this.arg = event;
    }

    public TaskRunnable(final IntentRelay relay, final Intent intent) {
        this.kind = 12;
        this.target = relay;
        this.arg = intent;
    }

    /**
     * Kind 13: run() deletes everything in the named pack's folder except the current version's
     * folder (and within it the current pack version) and a file named stale.tmp.
     */
    public TaskRunnable(final StalePackCleaner cleaner, final PurgeTask purgeTask) {
        this.kind = 13;
        this.target = cleaner;
        this.arg = purgeTask;
    }

    /**
     * Kinds 14 and 15 share the same argument types; the extra tag parameter picks 15, which
     * delivers the task's result, while 14 delivers its error.
     */
    public TaskRunnable(final ListenerEntry entry, final PendingTask task) {
        this.kind = 14;
        this.arg = entry;
        this.target = task;
    }

    public TaskRunnable(final ListenerEntry entry, final PendingTask task, final OverloadTag tag) {
        this.kind = 15;
        this.arg = entry;
        this.target = task;
    }

    /**
     * Kind 16: run() calls the messaging instance's a() and stores the string it returns, or the
     * exception it throws, in the source's result.
     */
    public TaskRunnable(final FirebaseMessaging firebaseMessaging, final ResultSource resultSource) {
        this.kind = 16;
        this.target = firebaseMessaging;
        this.arg = resultSource;
    }

    /**
     * Holds the entry's lock while calling back, so a listener cleared under the same lock is
     * either called once or not at all; a null listener skips delivery silently.
     */
    private final void deliverSuccess() {
        synchronized (((SuccessListenerEntry) this.arg).lock) {
            if (((SuccessListenerEntry) this.arg).listener != null) {
                ((SuccessListenerEntry) this.arg).listener.onSuccess(((AsyncResult) this.target).getResult());
            }
        }
    }

    /**
     * Locks are taken entry first, then task; code that takes them in the reverse order while the
     * other is held could deadlock against this method.
     */
    private final void deliverError() {
        synchronized (((ListenerEntry) this.arg).lock) {
            if (((ListenerEntry) this.arg).listener != null) {
                FailureCallback callback = (FailureCallback) ((ListenerEntry) this.arg).listener;
                PendingTask task = (PendingTask) this.target;
                Exception error;
                // The error is copied out under the task's own lock so the read is consistent, but
                // the callback itself runs outside that lock while still holding the entry's lock.
                synchronized (task.lock) {
                    error = task.error;
                }
                callback.onFailure(error);
            }
        }
    }

    /**
     * Same pattern as deliverSuccess, but for the PendingTask family, whose entry stores the
     * listener untyped and needs a cast to SuccessCallback.
     */
    private final void deliverResult() {
        synchronized (((ListenerEntry) this.arg).lock) {
            if (((ListenerEntry) this.arg).listener != null) {
                ((SuccessCallback) ((ListenerEntry) this.arg).listener)
                        .onSuccess(((PendingTask) this.target).getResult());
            }
        }
    }

    @Override
    public final void run() {
        // Every cast below relies on the constructor that set kind; changing one constructor's
        // kind value without its branch gives a ClassCastException here.
        switch (this.kind) {
            default: {
                final FirebaseMessaging firebaseMessaging = (FirebaseMessaging) this.target;
                ResultSource resultSource = (ResultSource) this.arg;
                Objects.requireNonNull(firebaseMessaging);
                try {
                    // Any exception from a(), checked or not, goes to setError, so the waiting
                    // result is always completed one way or the other.
                    String token = firebaseMessaging.a();
                    resultSource.result.setResult(token);
                } catch (Exception e) {
                    resultSource.result.setError(e);
                }
                return;
            }
            case 14:
                deliverError();
                return;
            case 11:
                ((SessionManager) this.target).processSession(((SessionEvent) this.arg).sessionId);
                return;
            case 10: {
                AssetPackService service = (AssetPackService) this.target;
                Bundle bundle = (Bundle) this.arg;
                final SessionManager sessionManager = service.sessionManager;
                // The extractor loop runs only when the bundle update, executed under the session
                // manager's lock, reports true; otherwise the bundle causes no extraction.
                if ((Boolean) sessionManager.callLocked(new BundleSessionUpdate(sessionManager, bundle, null))) {
                    final ExtractorLoop extractor = service.extractor;
                    Objects.requireNonNull(extractor);
                    ExtractorLoop.logger.log(Log.DEBUG, "Run extractor loop", new Object[0]);
                    // The atomic flag lets only one thread drain the queue; a second caller while
                    // the loop is running logs a warning and returns instead of processing tasks
                    // concurrently.
                    if (extractor.looping.compareAndSet(false, true)) {
                        while (true) {
                            ExtractionTask task;
                            try {
                                // Drains the queue until next() returns null; an
                                // ExtractionException ends the loop too, since task is forced to
                                // null after it is handled.
                                task = extractor.taskQueue.next();
                            } catch (final ExtractionException extractionException) {
                                ExtractorLoop.logger
                                        .log(Log.ERROR, "Error while getting next extraction task: %s",
                                                new Object[] { extractionException.getMessage() });
                                // A negative session id means the failure is tied to no session,
                                // so nothing is notified and only the log entry remains.
                                if (extractionException.sessionId >= 0) {
                                    extractor.serviceProvider.get()
                                            .notifySessionFailed(extractionException.sessionId);
                                    extractor.failSession(extractionException.sessionId, extractionException);
                                }
                                task = null;
                            }
                            if (task == null) {
                                break;
                            }
                            // Each task type goes to its own handler and the loop continues; a
                            // type matching none of the five is logged and skipped rather than
                            // ending the loop.
                            try {
                                if (task instanceof ChunkExtractTask) {
                                    extractor.chunkExtractor.handle((ChunkExtractTask) task);
                                    continue;
                                }
                                if (task instanceof SliceVerifyTask) {
                                    extractor.sliceVerifier.handle((SliceVerifyTask) task);
                                    continue;
                                }
                                if (task instanceof MergeTask) {
                                    extractor.merger.handle((MergeTask) task);
                                    continue;
                                }
                                if (task instanceof PurgeTask) {
                                    extractor.purger.handle((PurgeTask) task);
                                    continue;
                                }
                                if (task instanceof FinalizeTask) {
                                    extractor.finalizer.handle((FinalizeTask) task);
                                    continue;
                                }
                                ExtractorLoop.logger
                                        .log(Log.ERROR, "Unknown task type: %s", new Object[] { task.getClass().getName() });
                            } catch (Exception e) {
                                ExtractorLoop.logger
                                        .log(Log.ERROR, "Error during extraction task: %s", new Object[] { e.getMessage() });
                                // A failing handler fails only its own session; the loop goes on
                                // to the next task instead of stopping.
                                extractor.serviceProvider.get()
                                        .notifySessionFailed(task.sessionId);
                                extractor.failSession(task.sessionId, e);
                            }
                        }
                        // Cleared after the queue drains so a later bundle can start a new loop;
                        // if this line were skipped, every later call would hit the
                        // already-looping warning.
                        extractor.looping.set(false);
                        return;
                    }
                    ExtractorLoop.logger.log(Log.WARN, "runLoop already looping; return", new Object[0]);
                }
                return;
            }
            case 9:
                ((AssetPackService) this.target).dispatchState((AssetPackState) this.arg);
                return;
            case 13: {
                final StalePackCleaner cleaner = (StalePackCleaner) this.target;
                final PurgeTask purgeTask = (PurgeTask) this.arg;
                final AssetStorage storage = cleaner.storage;
                final String packName = purgeTask.packName;
                final int versionCode = purgeTask.versionCode;
                final long packVersion = purgeTask.packVersion;
                final File packDir = storage.packDir(packName);
                if (packDir.exists()) {
                    // Example with versionCode 5 and packVersion 12: entries 4 and old.bin are
                    // deleted, stale.tmp is kept, and inside 5 every child except 12 is deleted.
                    for (final File file : packDir.listFiles()) {
                        // The outer test keeps the current version folder and stale.tmp; only the
                        // version folder is then pruned inside, so stale.tmp is left untouched.
                        if (file.getName().equals(String.valueOf(versionCode)) || file.getName().equals("stale.tmp")) {
                            if (file.getName().equals(String.valueOf(versionCode))) {
                                for (final File child : file.listFiles()) {
                                    if (!child.getName().equals(String.valueOf(packVersion))) {
                                        AssetStorage.deleteRecursively(child);
                                    }
                                }
                            }
                        }
                        else {
                            AssetStorage.deleteRecursively(file);
                        }
                    }
                }
                return;
            }
            // Any Exception from call() becomes the result's error; Errors and other Throwables
            // are not caught and propagate out of run().
            case 8:
                try {
                    ((AsyncResultImpl) this.target).setResult(((Callable) this.arg).call());
                }
                catch (final Exception e) {
                    ((AsyncResultImpl) this.target).setError(e);
                }
                return;
            case 7: {
                ContinuationListener listener = (ContinuationListener) this.arg;
                AsyncResult task;
                try {
                    // The mapper receives the finished task's result value, so getResult() is
                    // evaluated first and whatever it throws lands in the catch clauses below.
                    task = ((SuccessMapper) listener.continuation)
                            .apply(((AsyncResult) this.target).getResult());
                }
                catch (final ExecutionFailure failure) {
                    // An ExecutionFailure is unwrapped when its cause is an Exception, so the
                    // listener sees the underlying failure; otherwise the wrapper itself is
                    // reported.
                    if (failure.getCause() instanceof Exception) {
                        listener.onFailure((Exception) failure.getCause());
                    }
                    else {
                        listener.onFailure(failure);
                    }
                    return;
                }
                catch (CancellationException cancellationException) {
                    listener.resultTask.setCancelled();
                    return;
                }
                catch (final Exception ex) {
                    listener.onFailure(ex);
                    return;
                }
                // The listener is attached for success, failure and cancellation on the direct
                // executor, so whichever outcome the returned task reaches completes the
                // listener's result task.
                if (task != null) {
                    final Executor executor = ListenerExecutors.direct;
                    task.addSuccessListener(executor, listener);
                    task.addFailureListener(executor, listener);
                    task.addCancelListener(executor, listener);
                    return;
                }
                // A null continuation result is reported as a failure instead of leaving the
                // result task forever incomplete.
                listener.onFailure(new NullPointerException("Continuation returned null"));
                return;
            }
            case 6:
                this.deliverSuccess();
                return;
            // The error is read from the task while the entry's lock is held, and a cleared
            // listener means nothing is delivered.
            case 5: {
                FailureListenerEntry entry = (FailureListenerEntry) this.arg;
                synchronized (entry.lock) {
                    if (entry.listener != null) {
                        entry.listener.onFailure(((AsyncResult) this.target).getError());
                    }
                }
                return;
            }
            case 3: {
                ContinuationListener listener = (ContinuationListener) this.arg;
                AsyncResult task;
                try {
                    // Unlike kind 7, the mapper receives the task itself, so it can inspect
                    // failure or cancellation and decide what follows.
                    task = (AsyncResult) ((ResultMapper) listener.continuation).apply((AsyncResult) this.target);
                }
                catch (final ExecutionFailure failure) {
                    if (failure.getCause() instanceof Exception) {
                        listener.resultTask.setError((Exception) failure.getCause());
                    }
                    else {
                        listener.resultTask.setError(failure);
                    }
                    return;
                }
                catch (final Exception ex) {
                    listener.resultTask.setError(ex);
                    return;
                }
                // A null returned task goes through listener.onFailure, while exceptions thrown by
                // the mapper are set directly on the result task.
                if (task == null) {
                    listener.onFailure(new NullPointerException("Continuation returned null"));
                    return;
                }
                final Executor executor = ListenerExecutors.direct;
                task.addSuccessListener(executor, listener);
                task.addFailureListener(executor, listener);
                task.addCancelListener(executor, listener);
                return;
            }
            // The listener receives the task itself, so it sees success, failure and cancellation
            // alike.
            case 4: {
                CompletionListenerEntry entry = (CompletionListenerEntry) this.arg;
                synchronized (entry.lock) {
                    if (entry.listener != null) {
                        entry.listener.onComplete((AsyncResult) this.target);
                    }
                }
                return;
            }
            case 2: {
                ContinuationListener listener = (ContinuationListener) this.arg;
                // A cancelled source task cancels the result task without calling the continuation
                // at all.
                if (((AsyncResult) this.target).isCancelled()) {
                    listener.resultTask.setCancelled();
                    return;
                }
                final Object result;
                try {
                    result = ((ResultMapper) listener.continuation).apply((AsyncResult) this.target);
                }
                catch (final ExecutionFailure failure) {
                    if (failure.getCause() instanceof Exception) {
                        listener.resultTask.setError((Exception) failure.getCause());
                        return;
                    }
                    listener.resultTask.setError(failure);
                    return;
                }
                catch (final Exception ex) {
                    listener.resultTask.setError(ex);
                    return;
                }
                // The mapped value, null included, completes the result task directly; no further
                // task is chained here.
                listener.resultTask.setResult(result);
                return;
            }
            case 1: {
                MessengerConnection connection = (MessengerConnection) this.target;
                final int requestId = ((IpcRequest) this.arg).requestId;
                // Locking the connection keeps the lookup and removal atomic with other threads
                // that complete or remove pending requests.
                synchronized (connection) {
                    final IpcRequest request = connection.pendingRequests.get(requestId);
                    // If the request was already answered and removed, the timeout does nothing,
                    // so a late timeout never fails a completed request.
                    if (request != null) {
                        Log.w("MessengerIpcClient", "Timing out request: " + requestId);
                        connection.pendingRequests.remove(requestId);
                        request.fail(new IpcException("Timed out waiting for response", null));
                        // After the timed-out request is removed, the connection may have nothing
                        // left pending and can be unbound.
                        connection.unbindIfIdle();
                    }
                }
                return;
            }
            case 12: {
                IntentRelay relay = (IntentRelay) this.target;
                final Intent intent = (Intent) this.arg;
                relay.handler.onIntent(relay.context, intent);
                return;
            }
            case 0: {
                MessengerConnection connection = (MessengerConnection) this.target;
                final IBinder binder = (IBinder) this.arg;
                synchronized (connection) {
                    // Runs under the connection's lock so the messenger, state and queued
                    // follow-up are set together before other threads inspect the connection.
                    if (binder == null) {
                        connection.shutdown(0, "Null service connection");
                        return;
                    }
                    try {
                        // Building the messenger can throw RemoteException; that failure shuts the
                        // connection down, just like a null binder does.
                        connection.messenger = new ServiceMessenger(binder);
                    }
                    catch (final RemoteException ex) {
                        connection.shutdown(0, ex.getMessage());
                        return;
                    }
                    // State 2 is set before the follow-up ConnectionTask is queued, so that task
                    // sees the connection with its messenger already installed.
                    connection.state = 2;
                    connection.client.executor.execute(new ConnectionTask(connection, 1));
                }
                return;
            }
            // Kind 15 reads the result from a PendingTask, not an AsyncResult, so it has its own
            // helper instead of sharing deliverSuccess.
            case 15:
                this.deliverResult();
                return;
        }
    }
}
