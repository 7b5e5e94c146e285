/*
 * Task to add chunk chunkIndex of slice sliceId to the slice's zip; it carries its session's pack
 * coordinates.
 */
package assetpacks;

import extraction.ExtractionTask;

public class ChunkExtractTask extends ExtractionTask {

    final String sliceId;

    final int chunkIndex;

    public ChunkExtractTask(final ExtractionTask session, final String sliceId, final int chunkIndex) {
        super(session);
        this.sliceId = sliceId;
        this.chunkIndex = chunkIndex;
    }
}
