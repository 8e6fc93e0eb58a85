/*
 * Keeps a process-wide log of window-focus and screen events that decides when background music
 * may be restarted. Focus changes and screen broadcasts append events. On resume, GameActivity
 * appends WAITING if focus was lost, or restarts music, which clears the log. A later focus gain
 * then sends a restart broadcast if WAITING is logged and music is not muted. setAppContext must
 * run before such a focus gain, because that broadcast goes through the stored context.
 */
package com.quaratra.griffin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AudioFocus
{
   /**
    * Events stay in arrival order until clearEvents empties the list; every method that reads or
    * changes it is synchronized on the class.
    */
   private static List<AudioFocusEvent> events = new ArrayList<AudioFocusEvent>();
   private static Context appContext;

   public static enum AudioFocusEvent
   {
      FOCUS,
      UNFOCUS,
      WAITING,
      SCREENON, SCREENOFF, USERPRESENT
   }

   public static class ScreenReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (action.equals(Intent.ACTION_SCREEN_OFF))
            addEvent(AudioFocusEvent.SCREENOFF);
         else if (action.equals(Intent.ACTION_SCREEN_ON))
            addEvent(AudioFocusEvent.SCREENON);
         else if (action.equals(Intent.ACTION_USER_PRESENT))
            addEvent(AudioFocusEvent.USERPRESENT);
      }
   }

   public static synchronized void addEvent(AudioFocusEvent event)
   {
      events.add(event);
   }

   /**
    * Example: with the log [UNFOCUS, SCREENOFF], asking about SCREENOFF gives true and asking
    * about UNFOCUS gives false; an empty log gives false.
    */
   public static synchronized boolean isLastEvent(AudioFocusEvent event)
   {
      if (events.isEmpty())
         return false;
      return events.get(events.size() - 1) == event;
   }

   public static synchronized boolean isMusicWaiting()
   {
      return events.contains(AudioFocusEvent.WAITING) && !PlatformUtils.getBooleanPreference("muteMusic");
   }

   public static synchronized boolean isFocusLost()
   {
      // An UNFOCUS anywhere since the last clear counts, even if a FOCUS came after it, so
      // [UNFOCUS, FOCUS] still reports focus as lost.
      return events.contains(AudioFocusEvent.UNFOCUS) || isLastEvent(AudioFocusEvent.SCREENOFF);
   }

   public static synchronized void clearEvents()
   {
      events.clear();
   }

   public static synchronized boolean isBackgroundMusicIdle()
   {
      try
      {
         return !Cocos2dxActivity.isBackgroundMusicPlaying() && !PlatformUtils.getBooleanPreference("muteMusic");
      }
      catch(IllegalStateException e)
      {
         return false;
      }
   }

   public static void onFocusChanged(boolean focused)
   {
      if(focused)
      {
         // The waiting check runs before FOCUS is appended. The broadcast goes to GameActivity's
         // action receiver, which restarts music only if the window has focus.
         if (AudioFocus.isMusicWaiting())
            appContext.sendBroadcast(new Intent("com.quaratra.music.restart"));

         AudioFocus.addEvent(AudioFocus.AudioFocusEvent.FOCUS);
      }
      else
         AudioFocus.addEvent(AudioFocus.AudioFocusEvent.UNFOCUS);
   }
   public static void setAppContext(Context context)
   {
      appContext = context;
   }
}
