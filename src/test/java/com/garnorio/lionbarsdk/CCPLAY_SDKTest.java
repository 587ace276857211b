/*
 * Robolectric tests of the CCPLAY_SDK ad dialog through the full MainActivity lifecycle. Each test
 * resets three private static SDK fields by reflection and writes online values into the
 * online_config shared preferences. It then starts the activity through Device.Start and counts
 * TCAgent log entries to see which ad events fired. tearDown pauses, stops and destroys whichever
 * controller the test last stored in game.
 */
package com.garnorio.lionbarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.obvovel.ChinaWall2.Device;
import com.obvovel.ChinaWall2.MainActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CCPLAY_SDKTest {
    ActivityController<MainActivity> game;

    /** Each test is a new process: the online values are not read yet. */
    @Before
    public void setUp() throws Exception {
        // Pairs of private static field name and value, written with set(null, ...) because the
        // fields are static.
        Object[][] defaults = {{"youmiNum", -1}, {"youmiShowLoc", false}, {"youmiShow", true}};
        for (Object[] value : defaults) {
            Field field = CCPLAY_SDK.class.getDeclaredField((String) value[0]);
            field.setAccessible(true);
            field.set(null, value[1]);
        }
    }

    @After
    public void tearDown() {
        // Acts on the last controller stored in game; a test that starts twice tears down its
        // first activity itself.
        game.pause().stop().destroy();
    }

    static void Online(String key, String value) {
        // commit finishes the write before returning, so the value is stored before the next
        // start.
        RuntimeEnvironment.getApplication().getSharedPreferences("online_config", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    static int Events(String event) {
        int count = 0;
        // Counts exact message matches under the TCAgent tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TCAgent")) if (item.msg.equals(event)) count++;
        return count;
    }

    /** Starts the game, then pauses and resumes it once more. */
    void StartAndResumeAgain() throws Exception {
        game = Device.Start(0x20000);
        // One extra pause and resume, so an ad tied to resume shows a second time while one tied
        // to create shows once.
        game.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adShowsOnCreateAndReportsClickAndClose() throws Exception {
        StartAndResumeAgain();
        // One show with the default online values means the ad appeared once, not again on the
        // extra resume.
        assertEquals(1, Events("AdViewShow"));
        ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertEquals(1, Events("AdViewClick"));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Events("AdViewClosed"));
    }

    @Test
    public void onlineValuesMoveTheAdToResumeOrHideIt() throws Exception {
        Online("youmiShowLoc", "yes");
        StartAndResumeAgain();
        // With youmiShowLoc set to yes, the same start logs two shows.
        assertEquals(2, Events("AdViewShow"));
        game.pause().stop().destroy();
        Online("youmiShow", "no");
        StartAndResumeAgain();
        // Still 2 after the second start: with youmiShow set to no, no further show is logged,
        // while the first start's entries stay counted.
        assertEquals(2, Events("AdViewShow"));
    }

    @Test
    public void clickAdHitsAboutOneInTenAndAlwaysAtTen() throws Exception {
        Online("youmiNum", "ten");
        game = Device.Start(0x20000);
        int hits = 0;
        for (int i = 0; i < 10000; i++) if (CCPLAY_SDK.ClickAd()) hits++;
        // 10000 calls with a non-numeric online value must return true between 800 and 1200 times,
        // about one in ten.
        assertTrue("hits " + hits, hits > 800 && hits < 1200);
        Online("youmiNum", "10");
        // init runs again so the SDK reads the changed online value; with 10, every call must
        // return true.
        CCPLAY_SDK.init(game.get());
        for (int i = 0; i < 100; i++) assertTrue(CCPLAY_SDK.ClickAd());
    }
}
