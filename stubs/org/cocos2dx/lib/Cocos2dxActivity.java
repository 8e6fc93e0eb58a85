package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the cocos2d-x engine's Java activity: the engine itself is not rebuilt. It keeps the
 * background music state that the game reads; no audio is played.
 */
public class Cocos2dxActivity extends Activity
{
   private static boolean backgroundMusicPlaying = false;

   /** The engine finds its assets by the package name; there is no engine here to tell. */
   public void setPackageName(String packageName)
   {
   }

   public static void playBackgroundMusic(String path, boolean isLoop)
   {
      Log.i("Engine", "playBackgroundMusic(" + path + ", " + isLoop + ")");
      backgroundMusicPlaying = true;
   }

   public static boolean isBackgroundMusicPlaying()
   {
      return backgroundMusicPlaying;
   }

   public static void end()
   {
      backgroundMusicPlaying = false;
   }
}
