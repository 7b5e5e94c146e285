/*
 * Last task of a session; PackFinalizer clears the session's chunks and marks it completed.
 */
package assetpacks;

import extraction.ExtractionTask;

public class FinalizeTask extends ExtractionTask {

    public FinalizeTask(final ExtractionTask session) {
        super(session);
    }
}
