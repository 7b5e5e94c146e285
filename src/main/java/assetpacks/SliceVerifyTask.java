/*
 * Task to compare slice sliceId's zip with size, the bundle's slice_size_ value for that slice.
 */
package assetpacks;

import extraction.ExtractionTask;

public class SliceVerifyTask extends ExtractionTask {

    final String sliceId;

    final long size;

    public SliceVerifyTask(final ExtractionTask session, final String sliceId, final long size) {
        super(session);
        this.sliceId = sliceId;
        this.size = size;
    }
}
