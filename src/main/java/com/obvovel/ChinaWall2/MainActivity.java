/*
 * Starts the game activity, builds an AdSystem from a parameter map of resource strings and build
 * constants, and starts the CCPLAY_SDK, then forwards each lifecycle callback to both. On the way
 * up (create, start, resume) the superclass runs first and the SDKs after it. On the way down
 * (pause, stop, destroy) the SDKs run before the superclass, and pause reverses the resume order,
 * so CCPLAY_SDK pauses before the AdSystem.
 */
package com.obvovel.ChinaWall2;

import android.content.Intent;
import android.os.Bundle;

import com.garnorio.lionbarsdk.CCPLAY_SDK;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Parameters;
import com.obvovel.chinawall2.BuildConfig;
import com.obvovel.chinawall2.CustomPermissionListener;
import com.obvovel.chinawall2.R;
import com.seldera.gear.GearActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The launcher: the game screen, with the ad system and the interstitial ads wired to its
 * lifecycle.
 */
public class MainActivity extends GearActivity
{
   /**
    * Null until onCreate builds it, so every later lifecycle callback relies on onCreate having
    * run first.
    */
   AdSystem m_adSystem = null;

   /**
    * GameLoop.run calls onBindNatives on the activity before its loop starts, so the native
    * library is loaded on the engine thread.
    */
   @Override protected void onBindNatives() { System.loadLibrary("gear"); }
   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Map<Integer, Object> parameters = new HashMap<>();
      parameters.put(Parameters.EKey.SERVER_URL, getString(R.string.ad_server));
      // Debug builds log at ALL and release builds only at ERRORS; Communicator.LogLevelEnabled
      // compares requested levels against this entry.
      parameters.put(Parameters.EKey.LOG_LEVEL, BuildConfig.DEBUG? Parameters.ELogLevels.ALL: Parameters.ELogLevels.ERRORS);
      parameters.put(Parameters.EKey.ADCOLONY_APP_ID, getString(R.string.adcolony_app_id));
      parameters.put(Parameters.EKey.ADCOLONY_VIDEO_ZONE_ID, getString(R.string.adcolony_zone_id));
      parameters.put(Parameters.EKey.DLC_MIN_VERSION_CODE, BuildConfig.VERSION_CODE);
      parameters.put(Parameters.EKey.VERSION_CODE, BuildConfig.VERSION_CODE);
      // The AdSystem constructor already builds the providers, queues the server start request and
      // asks the listener about missing permissions; OnCreate afterwards only notifies the
      // providers.
      m_adSystem = new AdSystem(this, parameters, new CustomPermissionListener(this));
      m_adSystem.OnCreate();
      // init runs before ccplay_onCreate on the same activity.
      CCPLAY_SDK.init(this);
      CCPLAY_SDK.ccplay_onCreate(this);
   }
   @Override protected void onStart() { super.onStart(); m_adSystem.OnStart(); }
   @Override protected void onResume() {
      super.onResume();
      m_adSystem.OnResume();
      CCPLAY_SDK.ccplay_onResume(this);
   }
   @Override protected void onPause() {
      CCPLAY_SDK.ccplay_onPause(this);
      m_adSystem.OnPause();
      super.onPause();
   }
   @Override protected void onStop() { m_adSystem.OnStop(); super.onStop(); }
   @Override protected void onDestroy() {
      CCPLAY_SDK.ccplay_onDestroy();
      m_adSystem.OnDestroy();
      super.onDestroy();
   }
   @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      m_adSystem.OnActivityResult(requestCode, resultCode, data);
   }
}
