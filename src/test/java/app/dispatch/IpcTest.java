/*
 * Robolectric tests that drive MessengerIpcClient against an in-process Messenger service. Binding
 * and replies are delivered when the main looper idles, and immediate executor work runs inline.
 * The 30-second scheduled runnables stay queued until a test runs them by hand. The tests cover
 * replies matched to their requests, a timeout followed by unbinding, and a null or non-Messenger
 * binder.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tasks.AsyncResult;

@RunWith(RobolectricTestRunner.class)
public class IpcTest {

    /** Runs what the client executes at once and keeps what it schedules, the timeouts, queued. */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1) {
        // ScheduledThreadPoolExecutor.schedule does not go through execute, so only delayed work
        // lands in getQueue.
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private final Application app = RuntimeEnvironment.getApplication();

    private final MessengerIpcClient client = new MessengerIpcClient(app, new Intent().setClassName("app", "app.Service"), executor);

    @After
    public void stopExecutor() {
        // Drops any queued runnables that a test did not run.
        executor.shutdownNow();
    }

    /** Plays the service: echoes requests with what 1 back, leaves the others unanswered. */
    private void bindTo(IBinder binder) {
        // Robolectric hands this binder to the connection's onServiceConnected once bindService is
        // called and the main looper runs.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("app", "Service"), binder);
    }

    private final Messenger service = new Messenger(new Handler(Looper.getMainLooper(), message -> {
        if (message.what == 1) {
            // The reply carries the request id back in arg1, which is how onReply finds the
            // request.
            Message reply = Message.obtain(null, 0, message.arg1, 0);
            reply.setData(message.getData());
            try {
                message.replyTo.send(reply);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }));

    private AsyncResult send(int what, String value) {
        Bundle data = new Bundle();
        data.putString("value", value);
        return client.send(what, data);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestsGoOutOnceConnectedAndGetTheirOwnReplies() {
        bindTo(service.getBinder());
        AsyncResult first = send(1, "first");
        AsyncResult second = send(1, "second");
        // The first send started the binding; the second only queued behind it.
        assertEquals(1, client.connection.state);
        // Runs the connection callback, which sends both requests, and then the service's replies.
        idle();
        assertEquals(2, client.connection.state);
        assertEquals("first", ((Bundle) first.getResult()).getString("value"));
        assertEquals("second", ((Bundle) second.getResult()).getString("value"));
        // The answered requests' timeouts leave them and the connection alone.
        for (Runnable timeout : executor.getQueue()) {
            // Each queued item is one request's scheduled TaskRunnable, and both requests were
            // already answered.
            timeout.run();
        }
        assertEquals("first", ((Bundle) first.getResult()).getString("value"));
        assertEquals(2, client.connection.state);
    }

    @Test
    public void unansweredRequestTimesOutAndIdleConnectionUnbinds() {
        bindTo(service.getBinder());
        AsyncResult request = send(2, "never answered");
        idle();
        // The only queued item belongs to the unanswered request.
        executor.getQueue().peek().run();
        assertEquals("Timed out waiting for response", request.getError().getMessage());
        assertEquals(3, client.connection.state);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(client.connection));
    }

    @Test
    public void nullOrUnusableBinderShutsConnectionDown() {
        // No binder is registered, so the connection is handed null.
        AsyncResult request = send(1, "a");
        idle();
        assertEquals("Null service connection", request.getError().getMessage());
        assertEquals(3, client.connection.state);
        // A plain Binder's descriptor is not android.os.IMessenger, so ServiceMessenger rejects
        // it.
        bindTo(new Binder());
        // From state 3, enqueue binds again instead of failing at once.
        AsyncResult next = send(1, "b");
        idle();
        assertTrue(next.getError() instanceof IpcException);
        assertEquals(3, client.connection.state);
    }
}
