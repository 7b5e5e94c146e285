/*
 * Builds one handler for each kind of task that SessionManager.next hands out, all over one shared
 * storage, and keeps the queue and service they report to. failSession marks a session failed with
 * status 5, which also drops the session's waiting tasks.
 */
package assetpacks;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import logging.TaggedLogger;

public class ExtractorLoop {

    public static final TaggedLogger logger = new TaggedLogger("ExtractorLoop");

    public final AtomicBoolean looping = new AtomicBoolean();

    public final SessionManager taskQueue;

    /**
     * A supplier rather than the service itself, because AssetPackService builds this loop inside
     * its own constructor and passes () -> this.
     */
    public final Supplier<AssetPackService> serviceProvider;

    public final ChunkExtractor chunkExtractor;

    public final SliceVerifier sliceVerifier;

    public final SliceMerger merger;

    public final StalePackCleaner purger;

    public final PackFinalizer finalizer;

    public ExtractorLoop(final SessionManager taskQueue, final Supplier<AssetPackService> serviceProvider,
            final AssetStorage storage) {
        this.taskQueue = taskQueue;
        this.serviceProvider = serviceProvider;
        this.chunkExtractor = new ChunkExtractor(storage);
        this.sliceVerifier = new SliceVerifier(storage);
        this.merger = new SliceMerger(storage);
        this.purger = new StalePackCleaner(storage);
        this.finalizer = new PackFinalizer(storage, taskQueue);
    }

    public void failSession(final int sessionId, final Exception e) {
        this.taskQueue.setStatus(sessionId, 5);
    }
}
