/*
 * Handles a PurgeTask by running a TaskRunnable built from this cleaner and the task,
 * synchronously on the calling thread.
 */
package assetpacks;

import app.dispatch.TaskRunnable;

public class StalePackCleaner {

    public final AssetStorage storage;

    public StalePackCleaner(final AssetStorage storage) {
        this.storage = storage;
    }

    public void handle(final PurgeTask task) {
        new TaskRunnable(this, task).run();
    }
}
