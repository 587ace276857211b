/*
 * Checks the AdColony provider that AdSystem holds after MainActivity starts. The asserts require
 * that a lookup ignores surrounding spaces and letter case and returns the same object each time,
 * that an unknown name gives null, and that the status JSON carries the app ID, the video zone ID
 * and a Status that follows the activity's pause and resume. The Factory is also driven directly
 * to show what a missing app ID or zone does.
 */
package com.obvovel.adproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.obvovel.ChinaWall2.Device;
import com.obvovel.ChinaWall2.MainActivity;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdColonyTest {
    ActivityController<MainActivity> game;

    @After
    public void tearDown() {
        // Runs after every test, so each test must assign game first or this line throws on null.
        game.pause().stop().destroy();
    }

    @Test
    public void builtConfiguredAndFollowingTheActivity() throws Exception {
        game = Device.Start(0x20000);
        Provider adColony = AdSystem.Instance().GetProvider(" adcolony ");
        assertSame(adColony, AdSystem.Instance().GetProvider("AdColony"));
        assertNull(AdSystem.Instance().GetProvider("other"));
        // Called with null here and with a new JSONObject below; both must return a filled status
        // object.
        JSONObject status = adColony.GetParameters(null);
        assertEquals("appChinaWall2", status.getString("App ID"));
        assertEquals("vzChinaWall2", status.getString("Video Zone ID"));
        assertEquals("active", status.getString("Status"));
        // Pausing the activity must turn Status to off, and resuming must bring it back to active.
        game.pause();
        assertEquals("off", adColony.GetParameters(new JSONObject()).getString("Status"));
        game.resume();
        assertEquals("active", adColony.GetParameters(new JSONObject()).getString("Status"));
    }

    @Test
    public void withoutAnAppIdNoProviderAndWithoutAZoneOnlyItsState() throws Exception {
        game = Device.Start(0x20000);
        Map<Integer, Object> parameters = new HashMap<>();
        // A map without ADCOLONY_APP_ID must make Build return null instead of a provider.
        assertNull(new AdColony.Factory().Build(parameters, 0));
        parameters.put(Parameters.EKey.ADCOLONY_APP_ID, "app1");
        // With only the app ID the provider is built but reports advertiser-only and has no Video
        // Zone ID key.
        JSONObject status = new AdColony.Factory().Build(parameters, 0).GetParameters(null);
        assertEquals("advertiser-only", status.getString("Status"));
        assertFalse(status.has("Video Zone ID"));
    }
}
