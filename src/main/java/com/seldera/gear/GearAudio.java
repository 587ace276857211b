/*
 * Plays one background music track through a single MediaPlayer at a time and is reached through a
 * static instance created by init. Every start, resume included, builds a fresh player from the
 * stored file name, either an absolute path or an asset name, and seeks to a stored position.
 * Pause and stop mute the player at once and release it on a separate thread about 100 ms later.
 * m_mediaPlayerSync guards the player field against that thread, and immediateStopBg releases a
 * player only if no newer one has replaced it.
 */
package com.seldera.gear;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class GearAudio 
         implements MediaPlayer.OnCompletionListener,
         MediaPlayer.OnErrorListener,
         MediaPlayer.OnInfoListener,
         MediaPlayer.OnPreparedListener,
         MediaPlayer.OnSeekCompleteListener
{
   private static GearAudio s_GearAudio = null;
   private MediaPlayer m_mediaPlayer;
   /**
    * Used only as a lock; new String() gives a distinct object rather than a shared literal.
    */
   private String m_mediaPlayerSync;
   /**
    * Volume from 0 to 1, applied to both channels after each start.
    */
   private float m_bgVolume;
   /**
    * Position in milliseconds, saved by pauseBg and reused by resumeBg.
    */
   private int m_bgPos;
   /**
    * Null means there is nothing to resume; stopBg clears it.
    */
   private String m_bgFn;
   private boolean m_bgLoop;
   private boolean m_bgPaused;

   public GearAudio() {
      // Members
      m_bgPaused = false;
      s_GearAudio = this;
      m_mediaPlayer = null;
      m_mediaPlayerSync = new String();
      m_bgVolume = 1.f;
      m_bgPos = 0;
      m_bgFn = null;
      m_bgLoop = false;
      // reset reaches the view through GearActivity.getView, so the activity's view must exist
      // before construction.
      reset();
   }
   /**
    * Stops the track, with the release about 100 ms later, and drops the static instance. With no
    * instance it only clears the field.
    */
   public static void exit() 
   {
      if (s_GearAudio !=null)
      {
        s_GearAudio.stopBg();
        s_GearAudio.reset();
      }
      s_GearAudio = null;
   }
   public static void init() {
      s_GearAudio = new GearAudio();
      // s_GearAudio is already set when the native setup runs.
      s_GearAudio.nativeSetupJNI();
   }
   /**
    * Example: lerp(1, 3, 0.5) = (3-1)*0.5 + 1 = 2.
    */
   private static float lerp(float def, float src, float t) {
      return (src-def)*t + def;
   }
   /**
    * An interrupted sleep only makes the release come sooner. If a new player is started in the
    * meantime, immediateStopBg sees a different object and leaves it alone.
    */
   void delayedStopBg() {
      synchronized (m_mediaPlayerSync) {
         // start a thread and wait for 100 ms before releasing 
         // the media player
         class DelayedStop implements Runnable {
            MediaPlayer m_mp;
            public DelayedStop(MediaPlayer mp) { m_mp = mp; }
            @Override public void run() {
               try {
                  Thread.sleep(100);
               } catch (InterruptedException e) {
               }
               immediateStopBg(m_mp);
            }
            
         };
         // Captures the player current at this moment; immediateStopBg compares against it.
         DelayedStop ds = new DelayedStop(m_mediaPlayer);
         
         // kill volume
         if (m_mediaPlayer!=null) {
            m_mediaPlayer.setVolume(0, 0);
            new Thread(ds).start();
         }
      }
   }
   public float getPositionBg() {
      // While paused, the saved milliseconds are reported as seconds, so 12500 gives 12.5. With no
      // player, or one that is not playing, the result is 0.
      if (m_bgPaused) return m_bgPos / 1000.f;
      synchronized (m_mediaPlayerSync) {
         if (m_mediaPlayer != null && m_mediaPlayer.isPlaying()) {
            return m_mediaPlayer.getCurrentPosition()/1000.f;
         }

      }
      return 0.f;
   }
   void immediateStopBg(MediaPlayer mp) {
      synchronized (m_mediaPlayerSync) {
         if (m_mediaPlayer == mp) {
            releasePlayer();
         }
      }
   }
   public boolean isPausedBg() { return m_bgPaused; }
   public boolean isPlayingBg() {
      synchronized (m_mediaPlayerSync) {
         if (m_mediaPlayer != null && m_mediaPlayer.isPlaying()) {
            return true;
         }
         return false;
      }
   }
   native void nativeSetupJNI();
   @Override public void onCompletion(MediaPlayer mp) {
      System.out.printf("MediaPlayer onCompletion\n");
   }
   /**
    * Any error restarts the stored track from m_bgPos unless playback is paused or stopped.
    * Returning true marks the error handled, so MediaPlayer does not go on to call onCompletion.
    */
   @Override public boolean onError(MediaPlayer mp, int what, int extra) {
      System.out.printf("MediaPlayer error what:%d extra:%d\n", what, extra);
      if (!isPausedBg() && m_bgFn!=null) {
         resumeBg();
      }
      return true;
   }
   @Override public boolean onInfo(MediaPlayer mp, int what, int extra) {
      System.out.printf("MediaPlayer info what:%d extra:%d\n", what, extra);
      return true;
   }
   @Override public void onPrepared(MediaPlayer mp) {
      System.out.printf("MediaPlayer onPrepared\n");
   }
   @Override public void onSeekComplete(MediaPlayer mp) {
      System.out.printf("MediaPlayer onSeekComplete\n");
   }
   public void pauseBg() {
      System.out.println("pauseBg");
      if (isPlayingBg()) {
         // mute, remember the position and stop
         synchronized (m_mediaPlayerSync) {
            // A delayed stop may have released the player since isPlayingBg.
            if (m_mediaPlayer != null) {
               // Saved so resumeBg restarts from this point.
               m_bgPos = m_mediaPlayer.getCurrentPosition();
               m_mediaPlayer.setVolume(0, 0);
            }
         }
         delayedStopBg();
      }
      // Set even when nothing was playing, so a later resumeBg still starts m_bgFn from m_bgPos.
      m_bgPaused = true;
   }
   public boolean playBg(String fn, boolean bLoop) {
      System.out.println("playBg");
      m_bgFn = fn;
      m_bgLoop = bLoop;
      // A fresh play always starts at 0 ms.
      return playBgFromPosition(0);
   }
   /**
    * The previous player is released under the lock before the new one is made. Any exception,
    * including a null m_bgFn, is logged and returns false, leaving m_bgPaused as it was.
    */
   boolean playBgFromPosition(int msec) {
      System.out.printf("playBg %d\n", msec);
      try {
         synchronized (m_mediaPlayerSync) {
            releasePlayer();
            
            // Create player
            m_mediaPlayer = new MediaPlayer();
            m_mediaPlayer.setOnCompletionListener(this);
            m_mediaPlayer.setOnErrorListener(this);
            m_mediaPlayer.setOnInfoListener(this);
            m_mediaPlayer.setOnPreparedListener(this);
            m_mediaPlayer.setOnSeekCompleteListener(this);
            
            // Set source
            if (m_bgFn.startsWith("/")) {
               m_mediaPlayer.reset();
               m_mediaPlayer.setDataSource(m_bgFn);
            } else {
               AssetFileDescriptor afd;
               afd = GearActivity.getInstance().getAssets().openFd(m_bgFn);
               try {
                  m_mediaPlayer.reset();
                  m_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
               } finally {
                  // MediaPlayer lets the caller close the descriptor once setDataSource has
                  // returned.
                  afd.close();
               }
            }
            m_mediaPlayer.setDisplay(null);
            // Synchronous prepare blocks the caller, holding the lock, until the source is ready.
            m_mediaPlayer.prepare();
            m_mediaPlayer.setLooping(m_bgLoop);
            
            // Start muted, seek, then restore the volume
            m_mediaPlayer.setVolume(0, 0);
            m_mediaPlayer.start();
            m_bgPos = msec;
            m_mediaPlayer.seekTo(msec);
            m_mediaPlayer.setVolume(m_bgVolume, m_bgVolume);
         }
      } catch (Exception e) {
         System.out.println("Failed to set bgsound " + m_bgFn + '\n' + e.toString() + ' ' + e.getMessage());
         return false;
      }
      m_bgPaused = false;
      return true;
   }
   void releasePlayer() {
      if (m_mediaPlayer != null) {
         // Stop, reset and release run in that order, and the field is then nulled so later checks
         // see no player.
         m_mediaPlayer.stop();
         m_mediaPlayer.reset();
         m_mediaPlayer.release();
         m_mediaPlayer = null;
      }
   }
   public void reset() {
      // unloadSoundEffects frees the sound effects the AudioManager has loaded.
      AudioManager AM = (AudioManager)GearActivity.getView().getContext().getSystemService(Context.AUDIO_SERVICE);
      AM.unloadSoundEffects();
   }
   public void resumeBg() {
      System.out.println("resumeBg");
      m_bgPaused = false;
      if (m_bgFn == null) {
         System.out.println("nothing to resume");
      } else {
         // Rebuilds the player from scratch at the saved position; the boolean result is not
         // checked.
         playBgFromPosition(m_bgPos);
      }
   }
   public void setVolumeBg(float fVolume) {
      synchronized (m_mediaPlayerSync) {
         // With no player and no pause the request is ignored and m_bgVolume is unchanged. Values
         // are clamped to 0..1. While paused the value is only stored and takes effect at the next play.
         if (m_mediaPlayer == null && !m_bgPaused) return;
         // Example: 1.4 becomes 1 and -0.2 becomes 0.
         if (fVolume < 0) fVolume = 0; if (fVolume > 1) fVolume = 1;
         m_bgVolume = fVolume;
         if (m_mediaPlayer != null && !m_bgPaused) m_mediaPlayer.setVolume(fVolume, fVolume);
      }
   }
   public void stopBg() {
      // mute and release shortly after
      delayedStopBg();
      // Cleared after the delayed stop is scheduled, so resumeBg and onError have nothing to
      // restart.
      m_bgFn = null;
   }
}
