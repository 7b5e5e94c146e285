/*
 * Entry point for calls to the service. send gives each request the next id under this object's
 * lock, hands it to the single connection and returns its result at once, before anything has been
 * bound or sent.
 */
package app.dispatch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.ScheduledExecutorService;

import tasks.AsyncResult;

/**
 * Sends requests to a bound service through its Messenger; each reply's Bundle completes its
 * request's result.
 */
public class MessengerIpcClient {

    public final ScheduledExecutorService executor;

    final Context context;

    final Intent intent;

    public final MessengerConnection connection = new MessengerConnection(this);

    private int nextRequestId;

    public MessengerIpcClient(final Context context, final Intent intent, final ScheduledExecutorService executor) {
        this.context = context;
        this.intent = intent;
        this.executor = executor;
    }

    public AsyncResult send(final int what, final Bundle data) {
        final IpcRequest request;
        synchronized (this) {
            // Ids run 0, 1, 2 and onward, and wrap to negative values after Integer.MAX_VALUE.
            request = new IpcRequest(this.nextRequestId++, what, data);
        }
        this.connection.enqueue(request);
        return request.result;
    }
}
