/*
 * Runs the engine's background thread. run() first calls the activity's onBindNatives, reporting a
 * failure through processError. It then publishes itself in s_theLoop and, every 5 ms, drains the
 * static task queue unless paused. Other threads feed it through RunOnNextTick and steer it
 * through Pause, Resume and Exit, which act on s_theLoop or GearView.s_loop. The loop ends only
 * when Exit clears m_bRunning.
 */
package com.seldera.gear;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The engine thread. run() binds the natives through the activity, then ticks until Exit(),
 * running the RunOnNextTick queue while not paused. Lock and force-minimize are flags the engine
 * sets.
 */
public class GameLoop extends Thread
{
   /**
    * Null until run() has bound the natives, so Pause and Resume called before that do nothing;
    * Device.Start polls it to know the engine started.
    */
   public static GameLoop s_theLoop = null;
   public static String   s_strTextOSK = "";
   public static String   s_strLastUnicode = "";
   public static volatile boolean s_bLocked = false;
   public static volatile boolean s_bForceMinimize = false;
   /**
    * Static, so tasks queued before a loop starts, or after Exit, wait for the next loop to drain
    * them.
    */
   private static final ConcurrentLinkedQueue<Runnable> s_tasks = new ConcurrentLinkedQueue<>();
   /**
    * While true, queued tasks stay queued and the thread only sleeps.
    */
   public final AtomicBoolean m_abPaused = new AtomicBoolean(false);
   volatile boolean           m_bRunning = true;
   volatile boolean           m_bOSKVisible = false;
   volatile boolean           m_bCanRender = false;
   volatile int               m_width = 0;
   volatile int               m_height = 0;

   public GameLoop(SurfaceHolder holder) { super("GameLoop"); }

   public native boolean nativeProcessBack();
   public native void nativeShouldPause();
   public native void nativeUpdateTouchData(float[] touchData);

   public static void Sleep(int msec) {
      try { Thread.sleep(msec); } catch (InterruptedException e) { }
   }
   public static void RunOnNextTick(Runnable r) { s_tasks.add(r); }
   public static boolean IsLocked() { return s_bLocked; }
   public static boolean ShouldForceMinimizeOnResume() { return s_bForceMinimize; }
   public static void Pause() { if (s_theLoop!=null) s_theLoop.m_abPaused.set(true); }
   public static void Resume() { if (s_theLoop!=null) s_theLoop.m_abPaused.set(false); }
   /**
    * Ends the running loop; the next surface creates a new one.
    */
   public static void Exit() {
      // Both references are cleared before waiting, so later Pause and Resume calls no longer
      // reach the ending loop.
      GameLoop loop = GearView.s_loop;
      GearView.s_loop = null;
      s_theLoop = null;
      if (loop!=null) {
         loop.m_bRunning = false;
         // Waits at most one second; if the thread is still running a task, Exit returns anyway.
         try { loop.join(1000); } catch (InterruptedException e) { }
      }
   }
   public void SetSize(int width, int height) { m_width = width; m_height = height; }
   public void CanRender(boolean bCan) { m_bCanRender = bCan; }
   public boolean IsOSKVisible() { return m_bOSKVisible; }
   private InputMethodManager Imm() {
      return (InputMethodManager)GearActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
   }
   public void ShowOSK() {
      m_bOSKVisible = true;
      // The flag changes at once on the calling thread, while focus and showSoftInput run later on
      // the UI thread.
      GearActivity.getInstance().runOnUiThread(new Runnable() { @Override public void run() {
         GearView view = GearActivity.getView();
         view.requestFocus();
         Imm().showSoftInput(view, 0);
      } });
   }
   public void HideOSK() {
      m_bOSKVisible = false;
      Imm().hideSoftInputFromWindow(GearActivity.getView().getWindowToken(), 0);
      GearActivity.getInstance().onKeyboardClosed();
   }
   @Override public void run() {
      try {
         GearActivity.getInstance().onBindNatives();
      } catch (Throwable th) {
         GearActivity.getInstance().processError("Failed to start the engine: " + th);
         return;
      }
      // Published only after binding succeeds, so a non-null s_theLoop means the natives are
      // loaded.
      s_theLoop = this;
      while (m_bRunning) {
         if (!m_abPaused.get()) {
            Runnable r;
            while ((r = s_tasks.poll()) != null) r.run();
         }
         Sleep(5);
      }
      // Cleared only if it still points at this loop, so a newer loop that has already published
      // itself is left alone.
      if (s_theLoop == this) s_theLoop = null;
   }
}
