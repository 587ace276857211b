/*
 * Hosts the game in a single full-screen activity. onCreate stores the instance in a static,
 * measures the screen diagonal, reads the debuggable flag, checks for OpenGL ES 2.0 and installs a
 * GearView inside a RelativeLayout root. Static getters let other classes reach the current
 * instance, its root and its view. Lifecycle callbacks forward pause, resume and destroy to
 * GameLoop, and to Billing when Billing.Instance() returns an object. Key events go to the running
 * GameLoop: back is offered to the engine first and otherwise opens an exit dialog, while typed
 * keys edit the shared on-screen keyboard text kept in GameLoop.
 */
package com.seldera.gear;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GearActivity extends Activity
{
   /**
    * Set in onCreate, so getInstance returns null before that, and getRoot and getView return null
    * too.
    */
   static GearActivity s_me = null;
   static boolean      s_debuggable = false;
   /**
    * Screen diagonal in inches. It stays 10 until onCreate replaces it with the smaller of two
    * estimates.
    */
   static float        s_diagonal = 10.f;
   GearView            m_view = null;
   RelativeLayout      m_root = null;
   boolean             m_killAppOnClose = true;
   /**
    * Texts for the back-key exit dialog; setExitTexts replaces them.
    */
   String              m_strExitText = "Exit game?";
   String              m_strExitButton = "Exit";
   String              m_strContinueButton = "Continue";
   boolean             m_bPortrait = false;
   // (Override GearActivity and create GearActivity(boolean x, boolean y)
   public GearActivity() { } 
   /**
    * Lets a subclass choose the orientation that onCreate later applies through SetPortrait. It
    * also sets the keyboard flag in GearView, which is static and so holds for views created
    * afterwards.
    */
   public GearActivity(boolean bPortrait, boolean needsOSK) { m_bPortrait = bPortrait; GearView.setNeedsOSK(needsOSK); }
   /**
    * Reads the first signing certificate of this package and compares its hashCode with a fixed
    * value. Any failure, such as an unknown package or an empty signature array, is rethrown
    * unchecked, so onCreate stops before super.onCreate.
    */
   private void verifyAppSignature() {
      try {
         // Get the signing certificate
         PackageManager packageManager = getPackageManager();
         String       appName = getPackageName();
         int       flags = PackageManager.GET_SIGNATURES;
         PackageInfo packageInfo = null;
         packageInfo = packageManager.getPackageInfo(appName, flags);
         Signature[] signatures = packageInfo.signatures;
         // On an empty array this index throws; the catch below rethrows it.
         Signature   certificate = signatures[0];
         // Calculate its hash
         int hash = certificate.hashCode();
         // Verify the hash
         if ( 1961694519 != hash ) {
            Process.myPid();
         }
      }
      catch (Throwable th) {
         // sneakyThrow itself throws, so checked exceptions such as NameNotFoundException leave
         // this method without a throws clause.
         throw sneakyThrow(th);
      }
   }
   public static float diagonalInInches() { return s_diagonal; }
   public static GearActivity getInstance() { return s_me; }
   public static RelativeLayout getRoot() { return s_me==null? null: s_me.m_root; }
   public static GearView getView() { return s_me==null? null: s_me.m_view; }
   public static boolean isDebuggable() { return s_debuggable; }
   public static native void setKillAppOnExit(boolean bDo);
   public boolean IsPortrait() { return m_bPortrait; }
   /**
    * Requests the sensor-driven variant of portrait or landscape, so the screen can still turn 180
    * degrees within the chosen orientation.
    */
   public void SetPortrait(boolean bPortrait) {
      synchronized (this) {
         m_bPortrait = bPortrait;
         setRequestedOrientation(m_bPortrait? 
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      }
   }
   /**
    * Before GameLoop.s_theLoop exists, back is swallowed by returning true and other keys get
    * default handling. Once the loop exists, only ACTION_DOWN events are inspected. Back may
    * return early; every other path ends in the default dispatch, and its result is returned.
    */
   @Override public boolean dispatchKeyEvent(KeyEvent event)
   {
      boolean handled = true;
      
      if (GameLoop.s_theLoop==null) {
         // Swallow back while loading, pass other events on
         if (KeyEvent.KEYCODE_BACK != event.getKeyCode()) {
            handled = super.dispatchKeyEvent(event);
         }
      } else {
         System.out.println(event.getKeyCode());
         // Key-up events skip the switch and go straight to default handling.
         if (KeyEvent.ACTION_DOWN == event.getAction()) switch (event.getKeyCode()) {
            // A repeated back press is swallowed. Otherwise the engine gets the first chance, and
            // only when nativeProcessBack returns false is a pause requested and the exit dialog
            // posted.
            case KeyEvent.KEYCODE_BACK:
               // Try to use the engine back request
               if (event.getRepeatCount()>0) return true;
               else if (GameLoop.s_theLoop.nativeProcessBack()) return true;
               else {
                  GameLoop.s_theLoop.nativeShouldPause();
                  // We don't want to exit directly the app
                  runOnUiThread(new Runnable() { @Override public void run() {
                     // The dialog uses the static instance, and the texts are read when the
                     // runnable runs, so setExitTexts calls made before then take effect.
                     AlertDialog.Builder dialog = new AlertDialog.Builder(GearActivity.getInstance());
                     dialog.setMessage(m_strExitText);
                     // Exit does not finish the activity at once; ExitListener defers that to the
                     // game loop's next tick.
                     dialog.setPositiveButton(m_strExitButton, new ExitListener());
                     // A null listener makes Continue only dismiss the dialog.
                     dialog.setNegativeButton(m_strContinueButton, null);
                     dialog.show();
                  } });
                  // Default handling would finish the activity on release, past the dialog.
                  return true;
               }
            // Power only requests a pause, then falls through to default handling.
            case KeyEvent.KEYCODE_POWER:
               GameLoop.s_theLoop.nativeShouldPause();
               break;
            case KeyEvent.KEYCODE_ENTER:
               if (GameLoop.s_theLoop.IsOSKVisible()) {
                  // Enter adds a newline to the shared text only while the keyboard is shown.
                  GameLoop.s_strTextOSK += "\n";
               }
               break;
            case KeyEvent.KEYCODE_DEL:
               if (GameLoop.s_theLoop.IsOSKVisible()) {
                  int l = GameLoop.s_strTextOSK.length();
                  // Drops the last character; an empty string stays empty. Example: "ab" becomes
                  // "a".
                  if (l>0) GameLoop.s_strTextOSK = GameLoop.s_strTextOSK.substring(0, l - 1);
               }
               break;
            default:
               if (GameLoop.s_theLoop.IsOSKVisible()) {
                  // getUnicodeChar returns 0 for keys with no printable character, such as arrows,
                  // so those add nothing.
                  int unicode = event.getUnicodeChar();
                  if (unicode != 0) {
                     // Force not to allow duplicated characters from strict duplicated events
                     if (0 != GameLoop.s_strLastUnicode.compareTo(""+(char)unicode)) {
                        GameLoop.s_strTextOSK += ""+(char)unicode;
                     }
                  }
               }
               break;
         }
         
         // Call parent
         handled = super.dispatchKeyEvent(event);
      } 
      
      return handled;
   }
   /**
    * Looks up Billing.Instance and Billing.onActivityResult by reflection and forwards the result
    * when an instance exists. Any lookup or call failure is silently ignored, including an
    * exception thrown inside Billing and wrapped as InvocationTargetException.
    */
   @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      try {
         Class<?> t = Class.forName("com.seldera.gear.Billing");
         Method m0 = t.getMethod("Instance");
         Method m1 = t.getMethod("onActivityResult", new Class[] { int.class, int.class, Intent.class } );
         Object billing = m0.invoke(null);
         if (billing!=null) {
            m1.invoke(billing, requestCode, resultCode, data);
         }
      }
      catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) { }
   }
   protected void onBindNatives() { }
   /**
    * The signature check runs before super.onCreate, so a thrown failure stops creation. The title
    * feature is requested before setContentView, as Android requires. Without GLES 2 the method
    * returns before any view is set, leaving only the dialog.
    */
   @Override public void onCreate(Bundle savedInstanceState) {
      verifyAppSignature();
      
      super.onCreate(savedInstanceState); 
      GameLoop.Sleep(1);

      // Must be set before the getInstance() calls later in this method and in the runnables it
      // posts.
      s_me = this;
      
      System.out.println("Activity create");
      getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);
      System.out.println("Density: " + metrics.densityDpi + "DPI");
      // Calculate hardware diagonal, just in case
      float infx = metrics.widthPixels / metrics.xdpi;
      float infy = metrics.heightPixels / metrics.ydpi;
      float d0 = (float) Math.sqrt(infx*infx+infy*infy);
      // Calculate virtual diagonal, just in case
      float vinx = (float)metrics.widthPixels / metrics.densityDpi;
      float viny = (float)metrics.heightPixels / metrics.densityDpi;
      float d1 = (float) Math.sqrt(vinx*vinx+viny*viny);
      // Keep the smaller of both estimates
      s_diagonal = d0 > d1? d1: d0;
      // Applies the orientation set by the constructor or a subclass.
      SetPortrait(m_bPortrait);
      
      // Check if we are deploying in release mode
      s_debuggable = false;
      // getInstance() is this activity here because s_me was just set.
      PackageManager pm = getInstance().getPackageManager();
      try 
      {
         final ApplicationInfo info = pm.getApplicationInfo(getInstance().getPackageName(), 0);
         if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // debug
            s_debuggable = true;
         } else {
            // release
            s_debuggable = false;
         }
         System.out.println(s_debuggable? "debug": "release");
      } 
      catch (Exception e) 
      {
         // On failure s_debuggable keeps the false set above.
         System.out.println("Failed to read debuggable: " + e);
      }
      
      // See if the device has OpenGL ES 2.0
      final ConfigurationInfo   configurationInfo = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getDeviceConfigurationInfo();
      System.out.println(String.format("OpenGL 0x%08X", configurationInfo.reqGlEsVersion));
      // reqGlEsVersion holds the major version in the high 16 bits and the minor in the low 16, so
      // 0x20000 means 2.0. A device reporting 0x10001 (1.1) fails this test.
      if (configurationInfo.reqGlEsVersion < 0x20000) 
      { 
         runOnUiThread(new Runnable() { @Override public void run() {
            AlertDialog.Builder alert = new AlertDialog.Builder(getInstance());
            alert.setTitle("Fatal error");
            alert.setMessage("This device has no support for OpenGL ES 2.0");
            alert.setNeutralButton("Exit", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  // 0 is the value of RESULT_CANCELED.
                  getInstance().setResult(0);
                  getInstance().finish(); 
               }
             });
            alert.show();
         } });
         // View and billing setup are skipped, so getView() and getRoot() stay null for this
         // instance.
         return;
      }
      
      // Sizes
      if (m_view==null) {
         // Built only once per instance. GearView's surface callbacks start the game loop once the
         // surface exists.
         m_root = new RelativeLayout(this);
         m_view = new GearView(this);
         m_root.addView(m_view);
      }
      setContentView(m_root);
      
      // Billing
      Billing billing = Billing.Instance();
      if (billing != null) {
         billing.onCreate(savedInstanceState);
      }
   }
   /**
    * Billing is torn down first, then GameLoop.Exit runs, both before super.onDestroy.
    */
   protected void onDestroy() {
      System.out.println("onDestroy");
      Billing billing = Billing.Instance();
      if (billing != null) {
         billing.onDestroy();
      }
      GameLoop.Exit();
      super.onDestroy(); 
   }
   protected void onKeyboardClosed() { }
   /**
    * The game loop is paused last, after the base call and billing.
    */
   protected void onPause() {
      System.out.println("onPause");
      super.onPause(); 
      Billing billing = Billing.Instance();
      if (billing != null) {
         billing.onPause();
      }
      GameLoop.Pause();
   }
   protected void onRestart() {
      System.out.println("onRestart");
      super.onRestart(); 
      
   }
   protected void onResume() { 
      System.out.println("onResume");
      super.onResume();
      // Blocks the UI thread, polling once a second, while the game loop reports it is locked.
      // Afterwards the task may be sent to the background instead of shown.
      if (GameLoop.IsLocked())
      {
         System.out.println("locked");
         while (GameLoop.IsLocked()) GameLoop.Sleep(1000);
         if (GameLoop.ShouldForceMinimizeOnResume()) getInstance().moveTaskToBack(true);
      }
      Billing billing = Billing.Instance();
      if (billing != null) {
         billing.onResume();
      }
      GameLoop.Resume(); 
   }
   protected void onStop() { 
      System.out.println("onStop");
      super.onStop(); 
   }
   /**
    * Can be called from any thread because the dialog is built on the UI thread. The button only
    * dismisses it; the activity keeps running.
    */
   protected void processError(final String txt)
   {
      runOnUiThread(new Runnable() { @Override public void run() {
         AlertDialog.Builder alert = new AlertDialog.Builder(getInstance());
         alert.setTitle("Fatal error");
         alert.setMessage(txt);
         alert.setNeutralButton(":(", null);
         alert.show();
      } });
   }
   /**
    * Used the next time the back-key dialog is built; a dialog already on screen keeps its texts.
    */
   public void setExitTexts(String exitText, String exitButton, String continueButton)
   {
      m_strExitText = exitText;
      m_strExitButton = exitButton;
      m_strContinueButton = continueButton;
   }
   
   // Rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is unchecked and erased at run time, so the throwable passes unchanged, checked
      // or not, and callers need no throws clause.
      throw (T) thrown;
   }
   
   /**
    * Finishes the activity on the game loop's next tick rather than inside the click handler.
    */
   class ExitListener implements DialogInterface.OnClickListener 
   {
      @Override public void onClick(DialogInterface arg0, int arg1)
      {
         GameLoop.RunOnNextTick(new Runnable() { @Override public void run() {
            getInstance().setResult(0);
            getInstance().finish();
         } });
      }
   }
}
