package com.seldera.gear;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Owns the single static game loop. It is created on the first surface and kept when surfaces are
 * destroyed.
 */
public class GearView extends SurfaceView implements SurfaceHolder.Callback {
   public static GameLoop s_loop = null;
   private static boolean s_needsOSK = true;
   public GearView(Context context) {
        super(context);
        // register the surface callbacks
        getHolder().addCallback(this);
        getHolder().setFormat(PixelFormat.RGBA_8888);

        setFocusable(true);
        setFocusableInTouchMode(true);
    }
    public static void setNeedsOSK(boolean val) { s_needsOSK = val; }
    @Override public boolean onCheckIsTextEditor() {
       // Reports the static flag set through the GearActivity constructor. This decides whether a
       // soft keyboard can attach to this view.
       return s_needsOSK;
    }    
    @Override public InputConnection onCreateInputConnection (EditorInfo outAttrs) {
       System.out.println("onCreateInputConnection");
       // This is mandatory to display the OSK
       outAttrs.actionLabel = "";
       outAttrs.inputType = InputType.TYPE_NULL;
       outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;
       return new MyInputConnection(this, false);
     }
    @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
       boolean handled = false;
       
       if (GameLoop.s_theLoop!=null) {
          // While the loop runs and the keyboard is visible, back hides the keyboard and is
          // consumed before the IME sees it.
          if (!GameLoop.s_theLoop.m_abPaused.get()) {
             if (GameLoop.s_theLoop.IsOSKVisible()) {
                if (KeyEvent.ACTION_DOWN == event.getAction()) {
                   switch (keyCode) {
                      case KeyEvent.KEYCODE_BACK:
                         GameLoop.s_theLoop.HideOSK();
                         handled = true;
                         break;
                   }
                }
             }
          }
       }
       if (!handled) handled = super.onKeyPreIme(keyCode, event);
       return handled;
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
      boolean handled = true;
      
      if (s_loop==null) {
         handled = super.onTouchEvent(event);
      } else {
         switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
               // Gather touch data from java side
               {
                  // Coordinates are packed as x0,y0,x1,y1 and so on; two fingers give 4 floats.
                  // A finger that lifts while others stay is left out. Other actions send nothing
                  // but are still reported as handled.
                  int up = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
                  float[] touchData = new float[(event.getPointerCount() - (up < 0 ? 0 : 1))*2];
                  for (int c=0, n=0; c<event.getPointerCount(); c++) {
                     if (c == up) continue;
                     touchData[n*2 + 0] = event.getX(c);
                     touchData[n*2 + 1] = event.getY(c);
                     n++;
                  }
                  
                  // Send it to the native side
                  s_loop.nativeUpdateTouchData(touchData);
               }
               break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
               // Gather touch data from java side
               {
                  // An empty array on the last finger up or a cancel tells the native side no touches remain.
                  float[] touchData = new float[0];
                  
                  // Send it to the native side
                  s_loop.nativeUpdateTouchData(touchData);
               }
               break;
         }
      }

      return handled;
   }
   @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      if (s_loop!=null) {
         s_loop.SetSize(width, height);
      }
   }
   @Override public void surfaceCreated(SurfaceHolder holder) {
      System.out.println("surfaceCreated");
      if (s_loop == null) { 
         // The loop is created and started only once; later surfaces only re-enable rendering.
         s_loop = new GameLoop(holder);
         s_loop.start();
      }
      s_loop.CanRender(true);
   }
   @Override public void surfaceDestroyed(SurfaceHolder holder) {
      System.out.println("surfaceDestroyed");
      // s_loop was set in surfaceCreated, which precedes this.
      s_loop.CanRender(false);
   }
}
