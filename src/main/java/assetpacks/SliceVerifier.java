/*
 * Checks that a slice's assembled zip is exactly the size the bundle gave. File.length reads a
 * missing file as 0 bytes, so the check fails unless 0 was expected.
 */
package assetpacks;

import java.io.IOException;

public class SliceVerifier {

    private final AssetStorage storage;

    SliceVerifier(final AssetStorage storage) {
        this.storage = storage;
    }

    public void handle(final SliceVerifyTask task) throws IOException {
        final long size = this.storage.sliceFile(task, task.sliceId).length();
        if (size != task.size) {
            throw new IOException("Slice " + task.sliceId + " has " + size + " bytes, expected " + task.size);
        }
    }
}
