/*
 * Session task queued after every merge and handed to StalePackCleaner.
 */
package assetpacks;

import extraction.ExtractionTask;

public class PurgeTask extends ExtractionTask {

    public PurgeTask(final ExtractionTask session) {
        super(session);
    }
}
