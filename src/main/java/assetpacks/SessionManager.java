/*
 * Shared state for extraction: the store's bundles by session id, a first-in-first-out queue of
 * sessions waiting to extract, and one of tasks. Every method holds this object's monitor, so
 * callers may come from different threads. next builds a session's tasks only when the task queue
 * has run dry.
 */
package assetpacks;

import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;
import java.util.function.Supplier;

import extraction.ExtractionTask;

public class SessionManager {

    /** The last bundle the store sent for each session. */
    final SparseArray<Bundle> sessions = new SparseArray<>();

    /**
     * A session queued twice has its tasks built twice, once for each turn.
     */
    private final Queue<Integer> sessionsToExtract = new ArrayDeque<>();

    private final Queue<ExtractionTask> tasks = new ArrayDeque<>();

    /**
     * Runs any supplier under the manager's lock, as AssetPackService does to read sessions.
     */
    public synchronized Object callLocked(final Supplier supplier) {
        return supplier.get();
    }

    public synchronized void processSession(final int sessionId) {
        this.sessionsToExtract.add(sessionId);
    }

    /**
     * The next task, or null when none is left. A queued session's tasks are made from its bundle
     * when its turn comes: for each slice its chunks, its check and its merge, then purge and
     * finalize.
     */
    public synchronized ExtractionTask next() {
        while (this.tasks.isEmpty()) {
            final Integer sessionId = this.sessionsToExtract.poll();
            if (sessionId == null) {
                return null;
            }
            final Bundle bundle = this.sessions.get(sessionId);
            final ArrayList<String> sliceIds = bundle == null ? null : bundle.getStringArrayList("slice_ids");
            if (sliceIds == null) {
                // The session has already left sessionsToExtract, so the next call moves on to the
                // following session.
                throw new ExtractionException("No slices for session " + sessionId, sessionId);
            }
            final ExtractionTask session = new ExtractionTask(sessionId, bundle.getString("pack_name"),
                    bundle.getInt("version_code"), bundle.getLong("pack_version"));
            // With slice_ids [a, b], chunk_count_a 2 and chunk_count_b 1, the queue gets nine
            // tasks: chunk a0, a1, verify a, merge a, chunk b0, verify b, merge b, purge,
            // finalize.
            for (final String sliceId : sliceIds) {
                // A missing count reads as 0, so that slice gets no chunk tasks but still gets its
                // check and its merge.
                for (int i = 0; i < bundle.getInt("chunk_count_" + sliceId); i++) {
                    this.tasks.add(new ChunkExtractTask(session, sliceId, i));
                }
                this.tasks.add(new SliceVerifyTask(session, sliceId, bundle.getLong("slice_size_" + sliceId)));
                this.tasks.add(new MergeTask(session, sliceId));
            }
            this.tasks.add(new PurgeTask(session));
            this.tasks.add(new FinalizeTask(session));
        }
        return this.tasks.poll();
    }

    /** Statuses as Play's AssetPackStatus: 4 completed, 5 failed, whose waiting tasks are dropped. */
    synchronized void setStatus(final int sessionId, final int status) {
        final Bundle bundle = this.sessions.get(sessionId);
        if (bundle != null) {
            bundle.putInt("status", status);
        }
        if (status == 5) {
            // Tasks already handed out are not recalled; only the ones still waiting are dropped.
            this.tasks.removeIf(task -> task.sessionId == sessionId);
        }
    }
}
