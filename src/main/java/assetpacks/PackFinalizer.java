/*
 * Ends a session: it deletes the whole chunks directory, chunks and slice zips alike, then sets
 * status 4 on the session's bundle.
 */
package assetpacks;

public class PackFinalizer {

    private final AssetStorage storage;

    private final SessionManager sessionManager;

    PackFinalizer(final AssetStorage storage, final SessionManager sessionManager) {
        this.storage = storage;
        this.sessionManager = sessionManager;
    }

    public void handle(final FinalizeTask task) {
        AssetStorage.deleteRecursively(this.storage.chunkDir(task));
        this.sessionManager.setStatus(task.sessionId, 4);
    }
}
