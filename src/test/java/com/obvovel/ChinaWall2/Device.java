/*
 * Test harness that prepares the emulated device and starts MainActivity under Robolectric. The
 * static block makes a temporary directory and tees System.out into a shared buffer that Output
 * and Await read. Start sets a package signature, starts the AdServer once, registers a fresh
 * store, sets the GL ES version the activity manager reports and runs the activity to resume. It
 * then creates and sizes the surface and waits for the game loop. Dialog and Await let tests find
 * shown dialogs and wait for printed text.
 */
package com.obvovel.ChinaWall2;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.android.vending.billing.StoreStandIn;
import com.obvovel.chinawall2.R;
import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.AdServer;

/** The device's part: GL ES, a signed package, the store, the ad server and the surface. */
public class Device {
    /**
     * Everything printed to System.out since the last Start; guarded by its own monitor because
     * writers and readers can be on different threads.
     */
    public static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Temporary directory handed to the AdServer.
     */
    public static File files;
    /**
     * Created by the first Start and reused by later ones in the same JVM.
     */
    public static AdServer server;
    public static StoreStandIn store;
    public static final String[] CATALOGUE = {
        "{\"productId\":\"gold100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"title\":\"100 gold\",\"description\":\"A bag of gold\"}",
        "{\"productId\":\"gold500\",\"type\":\"inapp\",\"price\":\"$3.99\",\"title\":\"500 gold\",\"description\":\"A chest of gold\"}",
        "{\"productId\":\"noads\",\"type\":\"inapp\",\"price\":\"$1.99\",\"title\":\"No ads\",\"description\":\"Removes the ads\"}"};

    static {
        try {
            files = Files.createTempDirectory("dlc").toFile();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        // Keeps the real stream so every write still reaches the console after being copied into
        // out.
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            // Single-byte writes go through the array write, so both paths copy into out and the
            // console.
            @Override public void write(int b) { write(new byte[] {(byte) b}, 0, 1); }
            @Override public void write(byte[] b, int off, int len) { synchronized (out) { out.write(b, off, len); } console.write(b, off, len); }
        }, true));
    }

    public static String Output() {
        synchronized (out) { return out.toString(); }
    }

    public static ActivityController<MainActivity> Start(int glEsVersion) throws Exception {
        // Cleared so Output and Await see only this start's text.
        synchronized (out) { out.reset(); }
        Context app = RuntimeEnvironment.getApplication();
        // Replaces the package's signatures with one fixed signature before the activity starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
            new Signature[] {new Signature("30820122300d06092a864886f70d0101")};
        if (server == null) {
            // Listens on the port taken from the ad_server URL, the same address MainActivity puts
            // under SERVER_URL.
            server = new AdServer(URI.create(app.getString(R.string.ad_server)).getPort(), files);
        }
        // A new store holding CATALOGUE on every start, replacing the previous one behind the bind
        // intent.
        Register(new StoreStandIn(app, CATALOGUE));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = glEsVersion;
        // Set before setup so the activity sees this GL ES version from its first callback.
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        // Runs the activity through create, start, postCreate, resume and visible.
        controller.setup();
        // The surface is driven only when the activity made a view.
        if (GearActivity.getView() != null) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(GearActivity.getView()).getFakeSurfaceHolder();
            // Fires surfaceCreated by hand on each registered callback, then an 800x480 RGBA_8888
            // size change.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
            // Polls up to 1000 times at 5 ms, about five seconds, for the loop to publish itself,
            // and returns even if it never does.
            for (int i = 0; i < 1000 && GameLoop.s_theLoop == null; i++) Thread.sleep(5);
        }
        // Runs work posted to the main looper, such as AdSystem callbacks, before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Puts this store behind the billing bind intent, as the device would. */
    public static void Register(StoreStandIn store) {
        Device.store = store;
        // The explicit package makes the shadow match exactly this intent when the app binds to
        // the billing service.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            bind, new ComponentName("com.android.vending", "StoreStandIn"), store);
    }

    /** The latest showing alert dialog with this title or message. */
    public static AlertDialog Dialog(String text) {
        AlertDialog found = null;
        // Walks every dialog shown so far and keeps the last one that is an AlertDialog, still
        // showing and matching; String.valueOf turns a null title or message into "null".
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing()
                && (text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))
                    || text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))) found = (AlertDialog) dialog;
        Assert.assertNotNull("no dialog " + text, found);
        return found;
    }

    /** Waits until the output shows the text, idling the main looper. */
    public static void Await(String text) throws InterruptedException {
        // Up to 1000 rounds of idling the main looper and sleeping 5 ms, then one final assertion
        // on the output.
        for (int i = 0; i < 1000 && !Output().contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        Assert.assertTrue("no \"" + text + "\" in the output", Output().contains(text));
    }
}
