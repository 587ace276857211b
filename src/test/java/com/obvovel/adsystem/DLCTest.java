/*
 * Drives the DLC downloader against files that setUp writes into Device.files before the activity
 * starts, so the list the DLC fetches includes them. Every IDLC callback is printed through
 * Recorder, and the tests block on those lines with Device.Await and search them with
 * Device.Output. The first test covers the list, lookups, downloads with start and progress,
 * up-to-date checks, the cached list and the fallback folder when external storage is unavailable.
 * The second puts a server with a wrong file in front, removes every working server, and cancels
 * an update that is still queued.
 */
package com.obvovel.adsystem;

import static com.obvovel.ChinaWall2.Device.Await;
import static com.obvovel.ChinaWall2.Device.Output;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.obvovel.ChinaWall2.Device;
import com.obvovel.ChinaWall2.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class DLCTest {
    ActivityController<MainActivity> game;
    /**
     * 3000 bytes, all set to 7 in setUp. The size check, the start 3000 and progress 3000/3000
     * lines and the byte comparison after download all depend on this length.
     */
    byte[] content = new byte[3000];

    /** Prints each callback, as the engine would get it. */
    static class Recorder implements DLC.IDLC {
        public void OnDlcListLoadedFromCache() { System.out.println("dlc: loaded from cache"); }
        public void OnDlcListUpdated() { System.out.println("dlc: list updated"); }
        public void OnDlcIsFileUpToDate(int id, boolean upToDate) { System.out.println("dlc: " + id + " is up to date " + upToDate); }
        public void OnDlcFileUpdateUpToDate(int id) { System.out.println("dlc: " + id + " up to date"); }
        public void OnDlcFileUpdateStart(int id, long size) { System.out.println("dlc: " + id + " start " + size); }
        public void OnDlcFileUpdateProgress(int id, long loaded, long size) { System.out.println("dlc: " + id + " progress " + loaded + "/" + size); }
        public void OnDlcFileUpdateComplete(int id, String path) { System.out.println("dlc: " + id + " complete " + path); }
        public void OnDlcFileUpdateFailed(int id, DLC.EDlcError error) { System.out.println("dlc: " + id + " failed " + error); }
        public void OnDlcFileUpdateCanceled(int id) { System.out.println("dlc: " + id + " canceled"); }
    }

    @Before
    public void setUp() throws Exception {
        Arrays.fill(content, (byte) 7);
        Files.write(new File(Device.files, "a.bin").toPath(), content);
        // The folder must exist before the write. The list still names the file b.bin, and its
        // download lands directly in the DLC folder as b.bin, as the awaited path below shows.
        new File(Device.files, "maps").mkdir();
        Files.write(new File(Device.files, "maps/b.bin").toPath(), new byte[] {1, 2, 3});
        game = Device.Start(0x20000);
    }

    @After
    public void tearDown() {
        game.pause().stop().destroy();
    }

    /** As the engine builds it. */
    static DLC Build() {
        return new DLC(AdSystem.Instance().GetCommunicator(), new Recorder(), AdSystem.Instance().GetParameters());
    }

    @Test
    public void listFromServerDownloadAndCache() throws Exception {
        DLC dlc = Build();
        // The test calls nothing between Build and this wait, so the DLC fetches the list on its
        // own. Lookups are only valid once the list has arrived.
        Await("dlc: list updated");
        assertTrue(dlc.DlcFileExists("a.bin") && dlc.DlcFileExists("b.bin") && !dlc.DlcFileExists("c.bin"));
        assertEquals(3000, dlc.DlcFileSize("a.bin"));
        // A name that is not in the list gets -1 in place of an update id.
        assertEquals(-1, dlc.UpdateDlcFile("c.bin", false));
        int id = dlc.UpdateDlcFile("b.bin", false);
        Await("dlc: " + id + " complete " + dlc.GetPathToDlcFolder() + "b.bin");
        id = dlc.UpdateDlcFile("a.bin", false);
        Await("dlc: " + id + " complete");
        assertTrue(Output().contains("dlc: " + id + " start 3000") && Output().contains("dlc: " + id + " progress 3000/3000"));
        assertArrayEquals(content, Files.readAllBytes(new File(dlc.GetPathToDlcFolder() + "a.bin").toPath()));
        // The answer comes through OnDlcIsFileUpToDate, and the awaited line requires it to carry
        // the id of the last update of a.bin.
        dlc.DlcFileUpToDate("a.bin");
        Await("dlc: " + id + " is up to date true");
        // A file that is already current must report up to date and not download again.
        dlc.UpdateDlcFile("a.bin", false);
        Await("dlc: " + id + " up to date");
        // A second DLC built after one list fetch reports loading the list from the cache.
        Build();
        Await("dlc: loaded from cache");
        // With external storage in an unknown state, the next download must go to the app's files
        // dir plus /dlc/ instead of the usual DLC folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        id = dlc.UpdateDlcFile("b.bin", false);
        Await("dlc: " + id + " complete " + game.get().getFilesDir() + "/dlc/b.bin");
    }

    @Test
    public void wrongFileFailsOverAndNoServerFails() throws Exception {
        // A second server over a temp folder whose a.bin holds only 2 bytes, unlike the 3000 bytes
        // in Device.files.
        File other = Files.createTempDirectory("bad").toFile();
        Files.write(new File(other, "a.bin").toPath(), new byte[] {9, 9});
        AdServer bad = new AdServer(0, other);
        DLC dlc = Build();
        Await("dlc: list updated");
        String good = dlc.servers[0];
        // The bad server is tried first. The progress 2/2 line, followed by the 3000 good bytes on
        // disk, shows that its copy was fetched, then dropped, and the next server's copy written.
        dlc.servers = new String[] {bad.FilesAddress(), good};
        int id = dlc.UpdateDlcFile("a.bin", true);
        Await("dlc: " + id + " complete");
        assertTrue(Output().contains("dlc: " + id + " progress 2/2"));
        assertArrayEquals(content, Files.readAllBytes(new File(dlc.GetPathToDlcFolder() + "a.bin").toPath()));
        bad.Stop();
        // With the only server stopped, the update must fail as NO_INTERNET_CONNECTION, reported
        // under the same id as before.
        dlc.servers = new String[] {bad.FilesAddress()};
        dlc.UpdateDlcFile("a.bin", true);
        Await("dlc: " + id + " failed NO_INTERNET_CONNECTION");
        // The pushed task blocks the communicator until the latch opens, so the update below stays
        // queued and the cancel reaches it before it runs. The cancel must not surface as an
        // UNKNOWN failure.
        final CountDownLatch hold = new CountDownLatch(1);
        dlc.Communicator().PushTask(() -> { try { hold.await(); } catch (InterruptedException e) { } }, 0);
        dlc.servers = new String[] {good};
        dlc.UpdateDlcFile("a.bin", true);
        dlc.CancelDlcUpdate(id);
        hold.countDown();
        Await("dlc: " + id + " canceled");
        assertFalse(Output().contains("dlc: " + id + " failed UNKNOWN"));
    }
}
