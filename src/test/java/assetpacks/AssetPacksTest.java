/*
 * Integration tests for asset pack handling under Robolectric, using a real temporary folder.
 * setUp roots an AssetStorage there, builds an AssetPackService on it, takes its SessionManager
 * and records every state the service reports. The store helper writes chunk files and returns the
 * bundle that announces them, which a test hands to the service or the session manager through a
 * TaskRunnable. Results are read back from session bundles, the extracted files and the recorded
 * states. Extracted packs sit under pack/version code/pack version, so 7/3 lands in 7/3.
 */
package assetpacks;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.play.core.assetpacks.AssetPackState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dispatch.TaskRunnable;
import extraction.ExtractionTask;

@RunWith(RobolectricTestRunner.class)
public class AssetPacksTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private AssetStorage storage;

    private AssetPackService service;

    private SessionManager sessions;

    /**
     * Each state the service hands its listeners, in order.
     */
    private final List<AssetPackState> states = new ArrayList<>();

    @Before
    public void setUp() {
        storage = new AssetStorage(folder.getRoot());
        service = new AssetPackService(storage);
        sessions = service.sessionManager;
        service.listeners.add(states::add);
    }

    /**
     * Plays the store: writes each slice, a zip of one file, as two chunk files of version 7/3,
     * and returns the bundle that announces them, with sizeError added to each slice's size.
     */
    private Bundle store(int sessionId, String pack, int status, int sizeError, String... sliceIds) throws IOException {
        Bundle bundle = new Bundle();
        bundle.putInt("session_id", sessionId);
        bundle.putInt("status", status);
        bundle.putString("pack_name", pack);
        bundle.putInt("version_code", 7);
        bundle.putLong("pack_version", 3);
        bundle.putStringArrayList("slice_ids", new ArrayList<>(asList(sliceIds)));
        // Chunks go where storage expects them for this session, pack and version 7/3, matching
        // the values put in the bundle.
        File chunks = storage.chunkDir(new ExtractionTask(sessionId, pack, 7, 3));
        for (String sliceId : sliceIds) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                // One entry under assets/ whose content is the slice id, so extraction can be
                // checked by both path and content.
                out.putNextEntry(new ZipEntry("assets/" + sliceId));
                out.write(sliceId.getBytes());
            }
            byte[] bytes = zip.toByteArray();
            new File(chunks, sliceId).mkdirs();
            // The zip is split at byte 20 into chunks 0 and 1, so extraction must join them in
            // order; any zip is longer than its 30-byte local header, so both parts are non-empty.
            Files.write(new File(chunks, sliceId + "/0").toPath(), Arrays.copyOf(bytes, 20));
            Files.write(new File(chunks, sliceId + "/1").toPath(), Arrays.copyOfRange(bytes, 20, bytes.length));
            bundle.putInt("chunk_count_" + sliceId, 2);
            // A nonzero sizeError makes the declared size disagree with the bytes written; the
            // bad-slice test uses 1 to fail a session.
            bundle.putLong("slice_size_" + sliceId, bytes.length + sizeError);
        }
        return bundle;
    }

    /**
     * Reads the status that the session manager currently keeps in that session's bundle.
     */
    private int status(int sessionId) {
        return sessions.sessions.get(sessionId).getInt("status");
    }

    private boolean extracted(String pack, String sliceId) {
        return new File(storage.packDir(pack), "7/3/assets/" + sliceId).exists();
    }

    @Test
    public void downloadedPackIsExtractedAndOlderVersionsPurged() throws IOException {
        File pack = storage.packDir("pack");
        // Older versions 6/3 and 7/2 should be gone after extraction.
        new File(pack, "6/3").mkdirs();
        new File(pack, "7/2").mkdirs();
        new TaskRunnable(service, store(1, "pack", 3, 0, "s0", "s1")).run();
        assertEquals("s1", new String(Files.readAllBytes(new File(pack, "7/3/assets/s1").toPath())));
        assertTrue(extracted("pack", "s0"));
        // Only version code 7 survives, and 7/3 holds nothing but the extracted assets.
        assertArrayEquals(new String[] {"7"}, pack.list());
        assertArrayEquals(new String[] {"assets"}, new File(pack, "7/3").list());
        // Status 4 is Play's COMPLETED in the AssetPackStatus numbering that the states use; 5 is
        // FAILED.
        assertEquals(4, status(1));
        // The extractor loop has stopped by the time run returns.
        assertFalse(service.extractor.looping.get());
    }

    @Test
    public void badSliceFailsItsSessionAndLoopGoesOn() throws IOException {
        // Session 1 is registered directly, without running extraction, with each slice's declared
        // size one byte too large.
        sessions.callLocked(new BundleSessionUpdate(sessions, store(1, "bad", 3, 1, "s0"), null));
        // The run for session 2 also processes the queued session 1, and that failure must not
        // stop the loop.
        new TaskRunnable(service, store(2, "good", 3, 0, "s0")).run();
        assertEquals(5, status(1));
        assertFalse(extracted("bad", "s0"));
        // Only the failed session is reported to listeners; the successful one adds no state.
        assertEquals(1, states.size());
        assertEquals("bad", states.get(0).name());
        assertEquals(5, states.get(0).status());
        assertEquals(4, status(2));
        assertTrue(extracted("good", "s0"));
    }

    @Test
    public void bundleNotYetDownloadedWaitsForItsSessionEvent() throws IOException {
        // Status 2 leaves the session waiting, and no task is queued until a SessionEvent for it
        // arrives.
        new TaskRunnable(service, store(1, "pack", 2, 0, "s0")).run();
        assertEquals(2, status(1));
        assertNull(sessions.next());
        new TaskRunnable(sessions, new SessionEvent(1)).run();
        assertEquals(1, ((ChunkExtractTask) sessions.next()).sessionId);
    }

    @Test
    public void sessionWithoutDataFailsAndEndsTheLoopRun() throws IOException {
        // Session 9 has no bundle, so when the loop reaches it, it reports status 5 and the run
        // ends, leaving session 1's task still queued.
        new TaskRunnable(sessions, new SessionEvent(9)).run();
        new TaskRunnable(service, store(1, "pack", 3, 0, "s0")).run();
        assertEquals(5, states.get(0).status());
        assertEquals(1, sessions.next().sessionId);
    }

    @Test
    public void stateReachesEveryListener() {
        List<AssetPackState> other = new ArrayList<>();
        service.listeners.add(other::add);
        // A state handed straight to the service reaches every registered listener unchanged.
        AssetPackState state = new AssetPackState("pack", 2);
        new TaskRunnable(service, state).run();
        assertEquals(asList(state), states);
        assertEquals(asList(state), other);
    }

    @Test
    public void relayHandsContextAndIntentToHandler() {
        List<Object> got = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("update");
        // The relay passes its own context and the incoming intent, in that order, to its handler.
        new TaskRunnable(new IntentRelay(context, (c, i) -> got.addAll(asList(c, i))), intent).run();
        assertEquals(asList(context, intent), got);
    }

    @Test
    public void purgeKeepsOnlyCurrentVersionAndStaleTmp() {
        File pack = storage.packDir("pack");
        // An older code, a newer code, an older pack version, a .tmp folder, and the current 7/3
        // with content inside.
        for (String dir : new String[] {"6/3", "8", "stale.tmp", "7/2", "7/3/a"}) {
            new File(pack, dir).mkdirs();
        }
        // Purging for 7/3 removes every other version code and pack version, but stale.tmp stays.
        new TaskRunnable(new StalePackCleaner(storage), new PurgeTask(new ExtractionTask(1, "pack", 7, 3))).run();
        String[] kept = pack.list();
        Arrays.sort(kept);
        assertArrayEquals(new String[] {"7", "stale.tmp"}, kept);
        assertArrayEquals(new String[] {"3"}, new File(pack, "7").list());
        // The contents of the current version are left untouched.
        assertTrue(new File(pack, "7/3/a").exists());
    }
}
