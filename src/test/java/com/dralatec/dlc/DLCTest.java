/*
 * Drives DralatecDLC against a local HighwayServer whose data folder holds the starter package,
 * and covers initialization, syncing, change detection, a failed download and a forbidden key.
 * Each test first calls start or setUpServer, which fills server, starter, bus and dlc; stopServer
 * needs server to be set. starter is the server's own copy of the package, so a test edits or
 * deletes files there and then syncs or checks status to see how DLC reacts. Assertions read the
 * BusRecorder's events, the request bodies the server received, the stored last-update value and
 * the files DLC lists on disk. awaitNth counts events of a type across the whole test, so sync(n)
 * takes the running count of finished syncs.
 */
package com.dralatec.dlc;

import static com.dralatec.TestSdk.GAME_KEY;
import static com.dralatec.TestSdk.await;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.TestSdk;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.dlc.events.DLCPackageSyncFailedEvent;
import com.dralatec.dlc.events.DLCPackageSyncFinishedEvent;
import com.dralatec.dlc.events.DLCPackageSyncStartedEvent;
import com.dralatec.dlc.events.DLCPackagesStatusUpdateEvent;
import com.dralatec.dlc.events.DralatecDLCInitializedEvent;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.standin.HighwayServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DralatecDLC against the Highway stand-in, which serves the shipped package
 * stubs/server/dlc/starter from its temp copy of the data.
 */
@RunWith(RobolectricTestRunner.class)
public class DLCTest {

    /**
     * The level file's path relative to the package folder. files() returns names in this form,
     * with forward slashes on any platform.
     */
    private static final String LEVEL1 = "levels/level1.txt";

    private HighwayServer server;
    /**
     * Set in setUpServer, which reads it by reflection from the server's private dataDir field.
     */
    private File starter;
    private TestSdk.BusRecorder bus;
    private DralatecDLC dlc;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void initializeChecksThePackagesSyncedBefore() throws Exception {
        start("device-d1");
        // On a device that never synced, the first status event from initialize reports no
        // changes, and the next line shows that no /dlc/files request was sent.
        assertFalse(awaitNth(DLCPackagesStatusUpdateEvent.class, 1).HasChanges);
        assertTrue(server.received("/dlc/files").isEmpty());
        sync(1);

        // The game's next run: the synced package is checked with its stored last update.
        TestSdk.setStatic(DralatecDLC.class, "sInstance", null);
        // The events are cleared under the same lock that all() and index() take. This way index()
        // and awaitNth see only this second run's events.
        synchronized (bus.events) {
            bus.events.clear();
        }
        // Because sInstance was reset, getInstance builds a new DralatecDLC, as on a fresh run of
        // the game.
        DralatecDLC.getInstance().initialize();
        DLCPackagesStatusUpdateEvent status = bus.await(DLCPackagesStatusUpdateEvent.class);
        // DralatecDLCInitializedEvent must be recorded before the status event.
        assertTrue(index(DralatecDLCInitializedEvent.class) < index(DLCPackagesStatusUpdateEvent.class));
        assertFalse(status.HasChanges);
        assertEquals(Collections.emptyList(), status.PackagesDeleted);
        // Index 1 is the status check. Index 0 is the /dlc/files request made by sync(1), since
        // none was sent before it.
        Map<?, ?> checked = (Map<?, ?>) server.received("/dlc/files").get(1).get("package");
        assertEquals("starter", checked.get("id"));
        // lastUpdate is stored as a string, and the request carries it as a number.
        assertEquals(Long.parseLong(lastUpdate()), checked.get("lastUpdate"));
    }

    @Test
    public void syncDownloadsThePackageAndShowsItsFiles() throws Exception {
        start("device-d2");
        assertTrue(dlc.startSync("starter"));
        // While the first sync is running, a second startSync for the same package returns false.
        assertFalse("one sync at a time", dlc.startSync("starter"));
        assertEquals("starter", bus.await(DLCPackageSyncStartedEvent.class).PackageId);
        assertEquals("starter", bus.await(DLCPackageSyncFinishedEvent.class).PackageId);

        assertEquals(Arrays.asList(LEVEL1, "readme.txt"), files());
        assertEquals("Level 1: reach the gate.", read(dlc.getPathToFile("starter", LEVEL1)).trim());
        // The expected last update is the newest modification time of the package's two files. For
        // example, times 1000 and 2000 give "2000".
        long newest = Math.max(new File(starter, LEVEL1).lastModified(), new File(starter, "readme.txt").lastModified());
        assertEquals("" + newest, lastUpdate());
        // A finished sync also sends a dlc_sync_finished event to /fastlane whose extra holds
        // packageId.
        assertEquals("starter", TestSdk.extra(TestSdk.awaitReceived(server, "/fastlane", "dlc_sync_finished")).get("packageId"));
    }

    @Test
    public void theNextSyncDownloadsAChangedFileAndDeletesADroppedOne() throws Exception {
        start("device-d2-next");
        sync(1);
        // change moves the file's time past the stored last update, so the next sync treats it as
        // changed.
        change(LEVEL1, "Level 1: reach the second gate.");
        assertTrue(new File(starter, "readme.txt").delete());

        sync(2);
        // readme.txt was deleted on the server, so the sync removes it locally as well.
        assertEquals(Collections.singletonList(LEVEL1), files());
        assertEquals("Level 1: reach the second gate.", read(dlc.getPathToFile("starter", LEVEL1)));
        // Only level1 is left, so the stored last update becomes that file's own time.
        assertEquals("" + new File(starter, LEVEL1).lastModified(), lastUpdate());
    }

    @Test
    public void aFailedDownloadFailsTheSyncAndKeepsTheOldFiles() throws Exception {
        start("device-d2-fail");
        sync(1);
        String before = lastUpdate();
        change(LEVEL1, "Level 1: reach the second gate.");
        // Only the next request under /dlc/download/ fails, with a 404.
        server.failNext("/dlc/download/", 404);

        assertTrue(dlc.startSync("starter"));
        DLCPackageSyncFailedEvent failed = bus.await(DLCPackageSyncFailedEvent.class);
        assertEquals("starter", failed.PackageId);
        assertEquals(DLCSyncErrorCodes.DOWNLOAD_ERROR, failed.ErrorCode);
        // A failed sync leaves the old files, their old content and the old last update in place.
        assertEquals(Arrays.asList(LEVEL1, "readme.txt"), files());
        assertEquals("Level 1: reach the gate.", read(dlc.getPathToFile("starter", LEVEL1)).trim());
        assertEquals(before, lastUpdate());
        // The only finished event is the one from sync(1); the failed sync posts none.
        assertEquals(1, all(DLCPackageSyncFinishedEvent.class).size());
    }

    @Test
    public void forbiddenShutsDLCDown() throws Exception {
        // Only the server is set up. Highway starts with a wrong key instead of going through
        // start().
        setUpServer("device-d2-403");
        DralatecHighway.getInstance().initialize("not-the-game-key", "test-env");
        dlc = DralatecDLC.getInstance();
        dlc.initialize();

        assertTrue(dlc.startSync("starter"));
        assertEquals(DLCSyncErrorCodes.SERVER_ERROR, bus.await(DLCPackageSyncFailedEvent.class).ErrorCode);
        // The server logs the /dlc/files request with no uid ("-") and status 403.
        assertTrue(server.log().contains("POST /dlc/files uid=- status=403"));
        // Polls until startSync returns false, that is, until DLC refuses any further sync after
        // the 403.
        await(() -> !dlc.startSync("starter"));
    }

    @Test
    public void checkPackageStatusReportsUpdatesAndAPackageTheServerDroppedAsDeleted() throws Exception {
        start("device-d3");
        sync(1);
        change(LEVEL1, "Level 1: reach the second gate.");
        dlc.checkPackageStatus("starter");
        // The second status event; the first came from initialize.
        DLCPackagesStatusUpdateEvent updated = awaitNth(DLCPackagesStatusUpdateEvent.class, 2);
        assertTrue(updated.HasChanges);
        assertEquals(Collections.singletonList("starter"), updated.PackagesToUpdate);

        // Removes the whole package folder on the server's side.
        delete(starter);
        dlc.checkPackageStatus("starter");
        DLCPackagesStatusUpdateEvent deleted = awaitNth(DLCPackagesStatusUpdateEvent.class, 3);
        assertFalse(deleted.HasChanges);
        assertEquals(Collections.singletonList("starter"), deleted.PackagesDeleted);
        // A package reported as deleted loses both its listed files and its local folder.
        assertTrue(dlc.getListOfFiles("starter").isEmpty());
        assertFalse(new File(dlc.getPathToFile("starter", "")).exists());
    }

    private void setUpServer(String deviceId) throws Exception {
        server = TestSdk.setUp(deviceId);
        // HighwayServer exposes no getter for dataDir, so the test reads the private field.
        Field dataDir = HighwayServer.class.getDeclaredField("dataDir");
        dataDir.setAccessible(true);
        starter = new File((File) dataDir.get(server), "dlc/starter");
        bus = new TestSdk.BusRecorder();
    }

    /** The stand-in, Highway started with the game's key, and DLC initialized. */
    private void start(String deviceId) throws Exception {
        setUpServer(deviceId);
        TestSdk.startHighway(GAME_KEY);
        dlc = DralatecDLC.getInstance();
        dlc.initialize();
    }

    /** Syncs the starter package and waits for its n-th finished sync. */
    private void sync(int n) throws Exception {
        assertTrue(dlc.startSync("starter"));
        awaitNth(DLCPackageSyncFinishedEvent.class, n);
    }

    /** Changes a file of the stand-in's package, newer than the last update DLC stored. */
    private void change(String name, String text) throws Exception {
        File file = new File(starter, name);
        Files.write(file.toPath(), text.getBytes(UTF_8));
        // The time is set 1000 ms past the stored last update, so the file counts as newer even
        // where a write would leave the same timestamp. For example, a stored "5000" gives 6000.
        assertTrue(file.setLastModified(Long.parseLong(lastUpdate()) + 1000));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file, so plain files recurse over an empty array.
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        // Children are deleted first because File.delete fails on a non-empty directory.
        assertTrue(file.delete());
    }

    private static String lastUpdate() {
        return KeyValueStorage.getValue(DLCConfig.keyLastUpdatePackage("starter"));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), UTF_8);
    }

    /** The package's files as DralatecDLC lists them, relative to its folder, sorted. */
    private List<String> files() {
        // The folder path plus a separator is the prefix to cut off. For example, "/x/starter/"
        // turns "/x/starter/levels/level1.txt" into "levels/level1.txt".
        String dir = dlc.getPathToFile("starter", "") + File.separator;
        List<String> files = new ArrayList<String>();
        for (String path : dlc.getListOfFiles("starter")) {
            files.add(path.substring(dir.length()).replace(File.separatorChar, '/'));
        }
        // Sorted, so comparisons do not depend on the order in which DLC lists the files.
        Collections.sort(files);
        return files;
    }

    private <T> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Holds the list's lock while copying, so events the recorder adds meanwhile cannot break
        // the iteration.
        synchronized (bus.events) {
            for (Object event : bus.events) {
                if (type.isInstance(event)) {
                    found.add(type.cast(event));
                }
            }
        }
        return found;
    }

    private <T> T awaitNth(Class<T> type, int n) throws Exception {
        // Waits until at least n events of the type are recorded, then returns the n-th in
        // recording order, counting from 1.
        await(() -> all(type).size() >= n);
        return all(type).get(n - 1);
    }

    /**
     * Returns the position of the first recorded event of the type, or -1 if there is none.
     */
    private int index(Class<?> type) {
        synchronized (bus.events) {
            for (int i = 0; i < bus.events.size(); i++) {
                if (type.isInstance(bus.events.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }
}
