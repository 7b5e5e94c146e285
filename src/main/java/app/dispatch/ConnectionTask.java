/*
 * Drains a connection's queue for as long as it stays in state 2. Under the connection's lock,
 * each request moves to pendingRequests and gets a TaskRunnable scheduled 30 seconds out. The
 * request is then sent outside the lock, with replies as its replyTo.
 */
package app.dispatch;

import android.os.Message;
import android.os.RemoteException;

import java.util.concurrent.TimeUnit;

/**
 * Kind 1, the only one made: sends the connection's queued requests, each with its timeout.
 */
final class ConnectionTask implements Runnable {

    private final MessengerConnection connection;

    ConnectionTask(final MessengerConnection connection, final int kind) {
        this.connection = connection;
    }

    @Override
    public void run() {
        while (true) {
            final IpcRequest request;
            synchronized (connection) {
                if (connection.state != 2 || (request = connection.queued.poll()) == null) {
                    return;
                }
                // The request is recorded before the send, so a reply arriving on the main looper
                // can always find it in pendingRequests.
                connection.pendingRequests.put(request.requestId, request);
                connection.client.executor.schedule(new TaskRunnable(connection, request), 30, TimeUnit.SECONDS);
            }
            final Message message = Message.obtain(null, request.what, request.requestId, 0);
            message.setData(request.data);
            message.replyTo = connection.replies;
            try {
                connection.messenger.send(message);
            } catch (final RemoteException e) {
                // The failed request is already pending, so shutdown fails it together with every
                // request still queued.
                connection.shutdown(2, e.getMessage());
                return;
            }
        }
    }
}
