/*
 * Task to unpack slice sliceId's verified zip into its pack version's directory.
 */
package assetpacks;

import extraction.ExtractionTask;

public class MergeTask extends ExtractionTask {

    final String sliceId;

    public MergeTask(final ExtractionTask session, final String sliceId) {
        super(session);
        this.sliceId = sliceId;
    }
}
