/*
 * Checks the permission explanations that start with MainActivity. The location and storage
 * permissions each show a dialog whose text is the app's string resource. After one is accepted
 * and the other cancelled, the last request must name both permissions in that order. A permission
 * with no explanation, here CAMERA, must run the failure callback at once without showing another
 * dialog.
 */
package com.obvovel.chinawall2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.obvovel.ChinaWall2.Device;
import com.obvovel.ChinaWall2.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomPermissionListenerTest {
    @Test
    public void listedPermissionsAreExplainedUnlistedFailAtOnce() throws Exception {
        ActivityController<MainActivity> game = Device.Start(0x20000);
        MainActivity activity = game.get();
        AlertDialog location = Device.Dialog(activity.getString(R.string.access_coarse_location));
        location.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted click handling so that the storage dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog storage = Device.Dialog(activity.getString(R.string.write_external_storage));
        storage.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE"},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The dialog count is taken before the call so the check below can prove that no dialog
        // was added.
        int shown = ShadowDialog.getShownDialogs().size();
        final boolean[] failed = {false};
        // failed is read on the next line, so the failure callback must run synchronously. The
        // second argument is null.
        new CustomPermissionListener(activity).OnRequestPermissionDialog("android.permission.CAMERA", null, () -> failed[0] = true);
        assertTrue(failed[0]);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        game.pause().stop().destroy();
    }
}
