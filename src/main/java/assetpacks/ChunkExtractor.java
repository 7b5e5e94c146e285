/*
 * Copies one chunk file onto the end of its slice's zip, which chunk 0 opens afresh. Three chunks
 * queued in the order 0, 1, 2 leave s.zip as s/0, s/1 and s/2 joined in that order.
 */
package assetpacks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class ChunkExtractor {

    private final AssetStorage storage;

    ChunkExtractor(final AssetStorage storage) {
        this.storage = storage;
    }

    public void handle(final ChunkExtractTask task) throws IOException {
        final File chunk = new File(this.storage.chunkDir(task), task.sliceId + File.separator + task.chunkIndex);
        // The first chunk starts the slice's file anew.
        try (OutputStream out = new FileOutputStream(this.storage.sliceFile(task, task.sliceId), task.chunkIndex > 0)) {
            // A missing chunk file throws an IOException from here.
            Files.copy(chunk.toPath(), out);
        }
    }
}
