/*
 * Ties a SessionManager to an ExtractorLoop over the given storage and fans AssetPackState updates
 * out to listeners. notifySessionFailed reads the session's bundle under the manager's lock and
 * reports its pack with status 5.
 */
package assetpacks;

import android.os.Bundle;

import com.google.android.play.core.assetpacks.AssetPackState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class AssetPackService {

    public final SessionManager sessionManager = new SessionManager();

    public final ExtractorLoop extractor;

    /**
     * Copy-on-write, so listeners can be added or removed while dispatchState iterates over a
     * snapshot.
     */
    public final List<Consumer<AssetPackState>> listeners = new CopyOnWriteArrayList<>();

    public AssetPackService(final AssetStorage storage) {
        this.extractor = new ExtractorLoop(this.sessionManager, () -> this, storage);
    }

    public void dispatchState(final AssetPackState state) {
        for (final Consumer<AssetPackState> listener : this.listeners) {
            listener.accept(state);
        }
    }

    public void notifySessionFailed(final int sessionId) {
        final Bundle bundle = (Bundle) this.sessionManager.callLocked(() -> this.sessionManager.sessions.get(sessionId));
        // A session with no bundle still gets reported, with a null pack name.
        dispatchState(new AssetPackState(bundle == null ? null : bundle.getString("pack_name"), 5));
    }
}
