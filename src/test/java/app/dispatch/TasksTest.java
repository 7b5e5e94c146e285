/*
 * Unit tests for the dispatch runnables and the result type they complete. Each test builds an
 * AsyncResultImpl, a continuation or a listener entry, wraps it with its input in a TaskRunnable,
 * and runs it on the calling thread. It then checks the outcome that was stored or delivered.
 * TaskRunnable is overloaded by argument type, and the null-cast OverloadTag and OtherOverloadTag
 * arguments only steer which overload Java picks. Every listener and callback appends to got, so
 * the order and size of got show which ones fired.
 */
package app.dispatch;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import org.junit.Test;

import assetpacks.OtherOverloadTag;
import assetpacks.OverloadTag;
import coretasks.FailureCallback;
import coretasks.ListenerEntry;
import coretasks.PendingTask;
import coretasks.SuccessCallback;
import tasks.*;

public class TasksTest {

    /**
     * The assertions read got right after each call, so they assume this executor runs listeners
     * inline before returning.
     */
    private static final Executor DIRECT = ListenerExecutors.direct;

    /**
     * One shared instance, so assertSame can show the error is passed on and not wrapped or
     * rebuilt.
     */
    private final IOException boom = new IOException("boom");

    /**
     * Fresh for each test, since JUnit builds a new instance per test method.
     */
    private final List<Object> got = new ArrayList<>();

    /**
     * Completed before any listener is attached, so listeners added later must get the outcome at
     * once.
     */
    private static AsyncResultImpl succeeded(Object value) {
        AsyncResultImpl result = new AsyncResultImpl();
        result.setResult(value);
        return result;
    }

    private AsyncResultImpl failed() {
        AsyncResultImpl result = new AsyncResultImpl();
        result.setError(boom);
        return result;
    }

    @Test
    public void resultCompletesOnceAndDeliversListenersOnCompletion() {
        AsyncResultImpl result = new AsyncResultImpl();
        result.addSuccessListener(command -> {
            got.add("executor");
            command.run();
        }, got::add);
        result.addFailureListener(DIRECT, got::add);
        // Listeners added before completion stay silent until the result is set.
        assertTrue(got.isEmpty());
        assertTrue(result.setResult("a"));
        // A second completion returns false and changes nothing, so the failure listener never
        // fires.
        assertFalse(result.setError(boom));
        // The custom executor logs before running the command, so "executor" coming first shows
        // the success listener went through it.
        assertEquals(asList("executor", "a"), got);
        AsyncResultImpl cancelled = new AsyncResultImpl();
        cancelled.setCancelled();
        // Added after cancellation, the listener runs at once; it lands at index 2, after the two
        // entries from setResult.
        cancelled.addCancelListener(DIRECT, () -> got.add("cancelled"));
        assertEquals("cancelled", got.get(2));
        assertThrows(CancellationException.class, cancelled::getResult);
        // getResult wraps a stored error in ExecutionFailure and keeps the original as its cause.
        assertSame(boom, assertThrows(ExecutionFailure.class, failed()::getResult).getCause());
    }

    @Test
    public void resultMapperCompletesContinuation() {
        // A ResultMapper gets the finished source task, and its return becomes resultTask's value:
        // 1 plus 1 gives 2.
        ContinuationListener listener = new ContinuationListener(0, (ResultMapper) task -> (Integer) task.getResult() + 1);
        new TaskRunnable(listener, succeeded(1)).run();
        assertEquals(2, listener.resultTask.getResult());
        // Whatever path the failure takes, resultTask ends up holding boom itself, not a wrapper.
        listener = new ContinuationListener(0, (ResultMapper) task -> task.getResult());
        new TaskRunnable(listener, failed()).run();
        assertSame(boom, listener.resultTask.getError());
        AsyncResultImpl cancelled = new AsyncResultImpl();
        cancelled.setCancelled();
        // The mapper would return "ran", yet a cancelled source leaves resultTask cancelled.
        listener = new ContinuationListener(0, (ResultMapper) task -> "ran");
        new TaskRunnable(listener, cancelled).run();
        assertTrue(listener.resultTask.isCancelled());
    }

    @Test
    public void taskMapperFollowsReturnedTask() {
        AsyncResultImpl later = new AsyncResultImpl();
        ContinuationListener listener = new ContinuationListener(0, (ResultMapper) task -> later);
        // The OverloadTag overload treats the mapper's return as a task to follow, so resultTask
        // stays unset until later completes.
        new TaskRunnable(listener, succeeded(1), (OverloadTag) null).run();
        // An unfinished result answers getResult with null rather than throwing.
        assertNull(listener.resultTask.getResult());
        later.setResult("later");
        assertEquals("later", listener.resultTask.getResult());
        // A mapper returning null fails resultTask with NullPointerException instead of throwing
        // out of run.
        listener = new ContinuationListener(0, (ResultMapper) task -> null);
        new TaskRunnable(listener, succeeded(1), (OverloadTag) null).run();
        assertTrue(listener.resultTask.getError() instanceof NullPointerException);
    }

    @Test
    public void successMapperChainsSuccessAndPassesFailureOn() {
        // The OtherOverloadTag overload hands a SuccessMapper the source's value, not the task,
        // and follows the task it returns.
        ContinuationListener listener = new ContinuationListener(0, (SuccessMapper) value -> succeeded(value + "!"));
        new TaskRunnable(listener, succeeded("a"), (OtherOverloadTag) null).run();
        assertEquals("a!", listener.resultTask.getResult());
        listener = new ContinuationListener(0, (SuccessMapper) value -> succeeded("ran"));
        // On a failed source, resultTask gets boom rather than the mapper's "ran".
        new TaskRunnable(listener, failed(), (OtherOverloadTag) null).run();
        assertSame(boom, listener.resultTask.getError());
    }

    @Test
    public void listenersGetTheOutcomeOnlyWhileSet() {
        AsyncResultImpl success = succeeded("v");
        AsyncResultImpl failure = failed();
        // Each result gets both listener kinds, and only the one matching its outcome fires,
        // giving "v" and then boom.
        for (AsyncResultImpl result : asList(success, failure)) {
            result.addSuccessListener(DIRECT, got::add);
            result.addFailureListener(DIRECT, got::add);
        }
        // The completion listener receives the task itself, which is why success is the third
        // entry.
        CompletionListenerEntry completion = new CompletionListenerEntry(got::add);
        new TaskRunnable(completion, success).run();
        assertEquals(asList("v", boom, success), got);
        // A cleared listener field, or entries built with null, make the runnable deliver nothing,
        // so the size stays 3.
        completion.listener = null;
        new TaskRunnable(completion, success).run();
        new TaskRunnable(new SuccessListenerEntry(null), success).run();
        new TaskRunnable(new FailureListenerEntry(null), failure).run();
        assertEquals(3, got.size());
    }

    @Test
    public void callableCompletesResult() {
        AsyncResultImpl result = new AsyncResultImpl();
        // The callable's return value completes the result, and a thrown checked exception becomes
        // the result's error instead of leaving run.
        new TaskRunnable(result, () -> 5).run();
        assertEquals(5, result.getResult());
        result = new AsyncResultImpl();
        new TaskRunnable(result, () -> {
            throw boom;
        }).run();
        assertSame(boom, result.getError());
    }

    @Test
    public void coreCallbacksGetErrorOrResultOnlyWhileSet() {
        PendingTask task = new PendingTask();
        // The task carries both a result and an error, so each callback shows which field it
        // reads.
        task.result = "r";
        task.error = boom;
        new TaskRunnable(new ListenerEntry((FailureCallback) got::add), task).run();
        // An untyped null third argument picks the success overload; entries with a null callback
        // deliver nothing.
        new TaskRunnable(new ListenerEntry((SuccessCallback) got::add), task, null).run();
        new TaskRunnable(new ListenerEntry(null), task).run();
        new TaskRunnable(new ListenerEntry(null), task, null).run();
        assertEquals(asList(boom, "r"), got);
    }

    @Test
    public void tokenCompletesSourceResult() {
        ResultSource source = new ResultSource();
        FirebaseMessaging messaging = new FirebaseMessaging();
        // The runnable completes the source's result with the messaging token, which the stub
        // keeps the same across a() calls.
        new TaskRunnable(messaging, source).run();
        assertEquals(messaging.a(), source.result.getResult());
        // A null messaging throws out of run instead of failing the result.
        assertThrows(NullPointerException.class, new TaskRunnable((FirebaseMessaging) null, new ResultSource())::run);
    }
}
