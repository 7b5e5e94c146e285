/*
 * Owns the binding to the service and the requests that travel over it. enqueue queues a request
 * and then either starts a ConnectionTask or binds. onServiceConnected passes the binder to a
 * TaskRunnable on the client's executor, and replies come back on the main looper through onReply.
 * shutdown and unbindIfIdle both leave the connection in state 3, from which the next enqueue
 * binds afresh.
 */
package app.dispatch;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.SparseArray;

import java.util.ArrayDeque;
import java.util.Queue;

import androidx.appcompat.widget.ServiceMessenger;

/**
 * The client's connection to its service. state: 0 idle, 1 binding, 2 connected, 3 unbound.
 */
public class MessengerConnection implements ServiceConnection {

    public final MessengerIpcClient client;

    public int state;

    public ServiceMessenger messenger;

    /**
     * Requests sent but not yet answered, keyed by requestId; onReply and shutdown take them out
     * under this object's lock.
     */
    public final SparseArray<IpcRequest> pendingRequests = new SparseArray<>();

    /** Requests not yet sent. */
    final Queue<IpcRequest> queued = new ArrayDeque<>();

    /** Where the service sends its replies: arg1 is the request id, data the reply. */
    final Messenger replies = new Messenger(new Handler(Looper.getMainLooper(), this::onReply));

    MessengerConnection(final MessengerIpcClient client) {
        this.client = client;
    }

    synchronized void enqueue(final IpcRequest request) {
        this.queued.add(request);
        // Already connected: a ConnectionTask sends this request along with any others still
        // waiting.
        if (this.state == 2) {
            this.client.executor.execute(new ConnectionTask(this, 1));
        } else if (this.state != 1) {
            this.state = 1;
            if (!this.client.context.bindService(this.client.intent, this, Context.BIND_AUTO_CREATE)) {
                // A refused bind fails this request and every other queued one at once.
                shutdown(0, "Unable to bind to service");
            }
        }
    }

    private boolean onReply(final Message message) {
        final IpcRequest request;
        synchronized (this) {
            // An id that is no longer pending, for example one already failed by shutdown, finds
            // null, and its reply is dropped.
            request = this.pendingRequests.get(message.arg1);
            this.pendingRequests.remove(message.arg1);
        }
        if (request != null) {
            request.result.setResult(message.getData());
        }
        return true;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        this.client.executor.execute(new TaskRunnable(this, binder));
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        shutdown(2, "Service disconnected");
    }

    /** Unbinds and fails every queued and pending request with message. */
    synchronized void shutdown(final int code, final String message) {
        // Only a live binding is unbound, so a second shutdown, or one after unbindIfIdle, never
        // unbinds twice.
        final boolean bound = this.state == 1 || this.state == 2;
        this.state = 3;
        if (bound) {
            this.client.context.unbindService(this);
        }
        final IpcException error = new IpcException(message, null);
        for (IpcRequest request; (request = this.queued.poll()) != null; ) {
            request.fail(error);
        }
        for (int i = 0; i < this.pendingRequests.size(); i++) {
            this.pendingRequests.valueAt(i).fail(error);
        }
        this.pendingRequests.clear();
    }

    synchronized void unbindIfIdle() {
        if (this.state == 2 && this.queued.isEmpty() && this.pendingRequests.size() == 0) {
            this.state = 3;
            this.client.context.unbindService(this);
        }
    }
}
