/*
 * Maps extraction tasks to paths under one root, built from the task's pack name, versionCode and
 * packVersion, and removes whole directory trees.
 */
package assetpacks;

import java.io.File;

import extraction.ExtractionTask;

/**
 * Packs under root: a version's files lie in root/packName/versionCode/packVersion, and the
 * store's chunks and the slices made of them in its "chunks" directory.
 */
public class AssetStorage {

    private final File root;

    public AssetStorage(final File root) {
        this.root = root;
    }

    public File packDir(final String name) {
        return new File(this.root, name);
    }

    public File versionDir(final ExtractionTask task) {
        // For root r, pack p, versionCode 3 and packVersion 7 this is r/p/3/7. Its chunks
        // directory is r/p/3/7/chunks, and slice s's file is r/p/3/7/chunks/s.zip.
        return new File(packDir(task.packName), task.versionCode + File.separator + task.packVersion);
    }

    /** The store writes a slice's chunks here as sliceId/0, sliceId/1 and so on. */
    public File chunkDir(final ExtractionTask task) {
        return new File(versionDir(task), "chunks");
    }

    public File sliceFile(final ExtractionTask task, final String sliceId) {
        return new File(chunkDir(task), sliceId + ".zip");
    }

    public static void deleteRecursively(final File file) {
        final File[] children = file.listFiles();
        // listFiles returns null for a plain file or a missing path, which then only reaches the
        // delete.
        if (children != null) {
            for (final File child : children) {
                deleteRecursively(child);
            }
        }
        // Children are deleted first because File.delete fails on a directory that is not empty;
        // failed deletes go unreported.
        file.delete();
    }
}
