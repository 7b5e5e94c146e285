/*
 * Unpacks a slice's zip into its pack version's directory one entry at a time. Directory entries
 * are created; file entries get their parent directories made and replace any existing file. An
 * entry named assets/a.bin lands at versionDir/assets/a.bin.
 */
package assetpacks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SliceMerger {

    private final AssetStorage storage;

    SliceMerger(final AssetStorage storage) {
        this.storage = storage;
    }

    public void handle(final MergeTask task) throws IOException {
        final File versionDir = this.storage.versionDir(task);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(this.storage.sliceFile(task, task.sliceId)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                final File file = new File(versionDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                // Copies only the current entry, because ZipInputStream reports end of stream at
                // the end of each entry.
                Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
