/*
 * One call to the service: requestId travels as the Message's arg1 and comes back in the reply's
 * arg1. what and data make up the Message, and result completes with the reply's Bundle or,
 * through fail, with an error.
 */
package app.dispatch;

import android.os.Bundle;

import tasks.AsyncResultImpl;

public final class IpcRequest {

    public final int requestId;

    final int what;

    final Bundle data;

    final AsyncResultImpl result = new AsyncResultImpl();

    IpcRequest(final int requestId, final int what, final Bundle data) {
        this.requestId = requestId;
        this.what = what;
        this.data = data;
    }

    void fail(final IpcException error) {
        this.result.setError(error);
    }
}
