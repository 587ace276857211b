/*
 * Exercises the gear engine's Android layer inside MainActivity: the game view and its GameLoop
 * thread, the fatal error shown without GL ES 2, back handling and the exit dialog, keyboard and
 * IME text, multi-touch forwarding, pause and resume of the loop, and background music through
 * GearAudio. The tests read and set static fields of GameLoop, GearView and GearActivity directly,
 * so all tests share that state. tearDown requires destroying the activity to clear the loop.
 * Engine reactions are awaited as lines printed through Device.
 */
package com.seldera.gear;

import static com.obvovel.ChinaWall2.Device.Await;
import static com.obvovel.ChinaWall2.Device.Output;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.obvovel.ChinaWall2.Device;
import com.obvovel.ChinaWall2.MainActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GearTest {
    ActivityController<MainActivity> game;

    @After
    public void tearDown() {
        game.pause().stop().destroy();
        // Destroying the activity must clear s_theLoop so that no loop carries into the next test.
        assertNull(GameLoop.s_theLoop);
    }

    static KeyEvent Key(int code) {
        return new KeyEvent(KeyEvent.ACTION_DOWN, code);
    }

    @Test
    public void startShowsTheGameViewWithOneRunningLoop() throws Exception {
        game = Device.Start(0x20000);
        RelativeLayout root = GearActivity.getRoot();
        // The game view must be the root's first child, and the root must be attached to a parent.
        assertTrue(root.getChildAt(0) == GearActivity.getView() && root.getParent() != null);
        GameLoop loop = GameLoop.s_theLoop;
        // The loop GameLoop publishes and the one GearView holds must be the same live thread,
        // allowed to render.
        assertTrue(loop == GearView.s_loop && loop.isAlive() && loop.m_bCanRender);
        // The loop must have the 800 by 480 size that the start gives it.
        assertEquals(800, loop.m_width);
        assertEquals(480, loop.m_height);
        assertTrue(GearActivity.diagonalInInches() > 0 && !GearActivity.isDebuggable());
        // Destroying and recreating the surface, both called with a null holder, must switch
        // m_bCanRender off and back on while keeping the same loop.
        GearActivity.getView().surfaceDestroyed((android.view.SurfaceHolder) null);
        assertFalse(loop.m_bCanRender);
        GearActivity.getView().surfaceCreated((android.view.SurfaceHolder) null);
        assertTrue(loop == GearView.s_loop && loop.m_bCanRender);
    }

    @Test
    public void deviceWithoutGlEs2GetsTheFatalErrorAndNoGame() throws Exception {
        // Started with 0x10001 instead of 0x20000, the app must show Fatal error and create no
        // game view.
        game = Device.Start(0x10001);
        AlertDialog dialog = Device.Dialog("Fatal error");
        assertNull(GearActivity.getView());
        // While the fatal dialog is up, back must be consumed.
        assertTrue(game.get().dispatchKeyEvent(Key(KeyEvent.KEYCODE_BACK)));
        // The click only takes effect once the main looper runs, and then the activity must be
        // finishing.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void backAsksTheEngineThenOffersToExit() throws Exception {
        game = Device.Start(0x20000);
        // The power key must make the engine pause.
        game.get().dispatchKeyEvent(Key(KeyEvent.KEYCODE_POWER));
        Await("engine: pause");
        // A back down with repeat count 1 is consumed but never reaches the engine; only a first
        // press followed by its release sends back.
        assertTrue(game.get().dispatchKeyEvent(KeyEvent.changeTimeRepeat(Key(KeyEvent.KEYCODE_BACK), 0, 1)));
        assertFalse(Output().contains("engine: back"));
        game.get().dispatchKeyEvent(Key(KeyEvent.KEYCODE_BACK));
        game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Await("engine: back");
        // After the engine gets back, the exit question appears. The negative button must close it
        // and leave the activity running.
        AlertDialog dialog = Device.Dialog("Exit game?");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing() || game.get().isFinishing());
        game.get().dispatchKeyEvent(Key(KeyEvent.KEYCODE_BACK));
        // A new back shows the question again. The positive button may finish the activity later,
        // so the check polls up to 200 times at 5 ms.
        Device.Dialog("Exit game?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 200 && !game.get().isFinishing(); i++) Thread.sleep(5);
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void keysAndTheImeEditTheKeyboardText() throws Exception {
        game = Device.Start(0x20000);
        // These statics outlive the activity, so they are emptied before the text is checked.
        GameLoop.s_strTextOSK = "";
        GameLoop.s_strLastUnicode = "";
        game.get().dispatchKeyEvent(Key(KeyEvent.KEYCODE_A));
        // While the keyboard is hidden, key presses must not change the text.
        assertEquals("", GameLoop.s_strTextOSK);
        GameLoop.s_theLoop.ShowOSK();
        shadowOf(Looper.getMainLooper()).idle();
        InputMethodManager imm = (InputMethodManager) game.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // Trace: A and B give ab, DEL leaves a, ENTER adds a newline, the IME commits xy,
        // deleteSurroundingText(5, 0) must remove only the y, and X adds x, giving a\nxx.
        for (int code : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER})
            game.get().dispatchKeyEvent(Key(code));
        InputConnection ime = GearActivity.getView().onCreateInputConnection(new EditorInfo());
        ime.commitText("xy", 1);
        ime.deleteSurroundingText(5, 0);
        game.get().dispatchKeyEvent(Key(KeyEvent.KEYCODE_X));
        assertEquals("a\nxx", GameLoop.s_strTextOSK);
        ime.commitText("q", 1);
        // Committing q and then pressing the Q key must add q only once.
        game.get().dispatchKeyEvent(Key(KeyEvent.KEYCODE_Q));
        assertEquals("a\nxxq", GameLoop.s_strTextOSK);
        // Back before the IME is consumed and must hide the keyboard for both the loop and the
        // input manager.
        assertTrue(GearActivity.getView().onKeyPreIme(KeyEvent.KEYCODE_BACK, Key(KeyEvent.KEYCODE_BACK)));
        assertFalse(GameLoop.s_theLoop.IsOSKVisible() || shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void touchesReachTheEngine() throws Exception {
        game = Device.Start(0x20000);
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Pointer ids are 0 and 1, at (10,20) and (30,40). The count argument decides how many of
        // them an event carries.
        ids[1].id = 1;
        at[0].x = 10; at[0].y = 20; at[1].x = 30; at[1].y = 40;
        GearView view = GearActivity.getView();
        // The view must consume every event, and the engine line lists the pointers it was given.
        java.util.function.BiConsumer<Integer, Integer> touch = (action, count) ->
            assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 0, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0)));
        touch.accept(MotionEvent.ACTION_DOWN, 1);
        Await("engine: touch 1 (10.0,20.0)");
        touch.accept(MotionEvent.ACTION_MOVE, 2);
        Await("engine: touch 2 (10.0,20.0) (30.0,40.0)");
        // POINTER_UP with no index bits lifts index 0, so only (30,40) must remain.
        touch.accept(MotionEvent.ACTION_POINTER_UP, 2);
        Await("engine: touch 1 (30.0,40.0)");
        touch.accept(MotionEvent.ACTION_UP, 1);
        Await("engine: touch 0");
        // Clears the output so that the next wait cannot match the earlier touch 2 line.
        Device.out.reset();
        // Pointer index 1 going down with two pointers must report both, and CANCEL must then
        // report none.
        touch.accept(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2);
        Await("engine: touch 2 (10.0,20.0) (30.0,40.0)");
        touch.accept(MotionEvent.ACTION_CANCEL, 2);
        Await("engine: touch 0");
    }

    @Test
    public void lifecycleReachesTheLoopAndResumeWaitsWhileLocked() throws Exception {
        game = Device.Start(0x20000);
        GameLoop loop = GameLoop.s_theLoop;
        // Pausing sets m_abPaused. A task queued for the next tick must not run while paused; the
        // 50 ms sleep gives it time to run if it wrongly does.
        game.pause();
        assertTrue(loop.m_abPaused.get());
        final boolean[] ran = {false};
        GameLoop.RunOnNextTick(() -> ran[0] = true);
        Thread.sleep(50);
        assertFalse(ran[0]);
        // With s_bLocked set, resume must block until the other thread clears it after 300 ms, so
        // resume takes at least 300 ms.
        GameLoop.s_bLocked = true;
        new Thread(() -> { GameLoop.Sleep(300); GameLoop.s_bLocked = false; }).start();
        long start = System.currentTimeMillis();
        game.resume();
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertFalse(loop.m_abPaused.get());
        // After resume the queued task must run; the check polls up to 200 times at 5 ms.
        for (int i = 0; i < 200 && !ran[0]; i++) Thread.sleep(5);
        assertTrue(ran[0]);
    }

    @Test
    public void musicPlaysPausesResumesAndStops() throws Exception {
        game = Device.Start(0x20000);
        // The player is given media info for theme.ogg with a 60000 ms length. missing.ogg has
        // none, so playing it must fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/theme.ogg"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        GearAudio.init();
        Await("engine: audio ready");
        GearAudio audio = new GearAudio();
        assertFalse(audio.playBg("/sdcard/missing.ogg", true));
        assertTrue(audio.playBg("/sdcard/theme.ogg", true));
        assertTrue(audio.isPlayingBg());
        // Idling the main looper for 2500 ms advances playback, so the position at pause must be
        // 2.5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // A volume of 2 must be clamped to 1 on the player.
        audio.setVolumeBg(2f);
        assertEquals(1f, shadowOf(Player(audio)).getLeftVolume(), 0f);
        audio.pauseBg();
        assertTrue(audio.isPausedBg());
        assertEquals(2.5f, audio.getPositionBg(), 0.01f);
        // After pause the player field must become null. Resume must make a new player that keeps
        // volume 0.5 and position 2.5.
        for (int i = 0; i < 200 && Player(audio) != null; i++) Thread.sleep(5);
        audio.setVolumeBg(0.5f);
        audio.resumeBg();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isPlayingBg() && !audio.isPausedBg());
        assertEquals(0.5f, shadowOf(Player(audio)).getLeftVolume(), 0f);
        assertEquals(2.5f, audio.getPositionBg(), 0.01f);
        MediaPlayer failed = Player(audio);
        // An error from the current player must make GearAudio replace it and keep playing.
        audio.onError(failed, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(Player(audio) != failed && audio.isPlayingBg());
        // stopBg ends playback asynchronously, and a later resumeBg must not start it again.
        audio.stopBg();
        for (int i = 0; i < 200 && audio.isPlayingBg(); i++) Thread.sleep(5);
        assertFalse(audio.isPlayingBg());
        audio.resumeBg();
        assertFalse(audio.isPlayingBg());
    }

    static MediaPlayer Player(GearAudio audio) throws Exception {
        // m_mediaPlayer is private, so it is read by reflection.
        java.lang.reflect.Field field = GearAudio.class.getDeclaredField("m_mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(audio);
    }
}
