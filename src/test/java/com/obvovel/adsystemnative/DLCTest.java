/*
 * Checks that the bridge built with handle 42 passes each of the nine IDLC callbacks on to the
 * engine. The engine's lines must appear in call order, with the error enum reaching the engine as
 * a number. After Release, further callbacks must print nothing.
 */
package com.obvovel.adsystemnative;

import static com.obvovel.ChinaWall2.Device.Await;
import static com.obvovel.ChinaWall2.Device.Output;
import static org.junit.Assert.assertFalse;

import com.obvovel.ChinaWall2.Device;
import com.obvovel.ChinaWall2.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DLCTest {
    @Test
    public void forwardsEveryCallbackUntilReleased() throws Exception {
        ActivityController<MainActivity> game = Device.Start(0x20000);
        DLC bridge = new DLC(42);
        bridge.OnDlcListLoadedFromCache();
        bridge.OnDlcListUpdated();
        bridge.OnDlcIsFileUpToDate(3, true);
        bridge.OnDlcFileUpdateUpToDate(3);
        bridge.OnDlcFileUpdateStart(3, 2048);
        bridge.OnDlcFileUpdateProgress(3, 512, 2048);
        bridge.OnDlcFileUpdateComplete(3, "/dlc/a.bin");
        // INSUFFICIENT_STORAGE_AVAILABLE must reach the engine as 2, as the awaited failed 2 line
        // requires.
        bridge.OnDlcFileUpdateFailed(3, com.obvovel.adsystem.DLC.EDlcError.INSUFFICIENT_STORAGE_AVAILABLE);
        bridge.OnDlcFileUpdateCanceled(3);
        Await("engine: dlc list loaded from cache\nengine: dlc list updated\nengine: dlc 3 is up to date true\n"
            + "engine: dlc 3 up to date\nengine: dlc 3 start 2048\nengine: dlc 3 progress 512/2048\n"
            + "engine: dlc 3 complete /dlc/a.bin\nengine: dlc 3 failed 2\nengine: dlc 3 canceled\n");
        bridge.Release();
        bridge.OnDlcFileUpdateStart(4, 1);
        bridge.OnDlcListUpdated();
        // Splitting on list updated gives 2 parts when the phrase appears once. A third part would
        // mean the call made after Release still reached the engine.
        assertFalse(Output().contains("dlc 4") || Output().split("list updated").length > 2);
        game.pause().stop().destroy();
    }
}
