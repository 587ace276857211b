/*
 * Starts MainActivity with Device.Start(0x20000) and prints each shown toast with its duration,
 * each shown dialog's class and whether it is still open, whether the root layout's first child is
 * a GearView, and whether the GameLoop thread is alive. Nothing is asserted, so the run only
 * reports state. The activity is then paused, stopped and destroyed in that order.
 */
package com.obvovel.ChinaWall2;

import android.app.Dialog;

import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;
import com.seldera.gear.GearView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start: launches MainActivity on a device with GL ES 2.0 and prints what the app shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        ActivityController<MainActivity> game = Device.Start(0x20000);
        for (android.widget.Toast toast : org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts())
            System.out.println("toast (" + (toast.getDuration() == android.widget.Toast.LENGTH_LONG ? "long" : "short")
                + "): " + ShadowToast.getTextOfLatestToast());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            System.out.println("dialog: " + dialog.getClass().getSimpleName() + (dialog.isShowing() ? " showing" : " closed"));
        System.out.println("game view shown: " + (GearActivity.getRoot().getChildAt(0) instanceof GearView));
        // s_theLoop is checked for null first, so a start that made no loop prints false and does
        // not throw.
        System.out.println("game loop running: " + (GameLoop.s_theLoop != null && GameLoop.s_theLoop.isAlive()));
        game.pause().stop().destroy();
    }
}
