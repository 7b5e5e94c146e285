/*
 * Supplier that stores the bundle under its session_id, replacing any earlier one, and queues the
 * session for extraction when its status is 3. Running it through SessionManager.callLocked holds
 * the manager's lock over the put, as next and setStatus hold it.
 */
package assetpacks;

import android.os.Bundle;

import java.util.function.Supplier;

/**
 * Records the store's bundle for its session; answers true when it queued the session's
 * extraction.
 */
public class BundleSessionUpdate implements Supplier<Boolean> {

    private final SessionManager sessionManager;

    private final Bundle bundle;

    public BundleSessionUpdate(final SessionManager sessionManager, final Bundle bundle, final OverloadTag tag) {
        this.sessionManager = sessionManager;
        this.bundle = bundle;
    }

    @Override
    public Boolean get() {
        final int sessionId = this.bundle.getInt("session_id");
        this.sessionManager.sessions.put(sessionId, this.bundle);
        // Status 3: the pack is downloaded and waits for extraction.
        if (this.bundle.getInt("status") != 3) {
            return false;
        }
        this.sessionManager.processSession(sessionId);
        return true;
    }
}
