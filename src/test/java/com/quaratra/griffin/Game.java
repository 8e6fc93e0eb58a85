package com.quaratra.griffin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Test helper: starts the game as Android's launcher does and reads what reached the engine. */
final class Game
{
   /** Resolves the launcher's intent through the manifest and starts that activity. */
   static ActivityController<GameActivity> launch()
   {
      // As on Android: unbinding a service does not call onServiceDisconnected.
      shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
         .setPackage(RuntimeEnvironment.getApplication().getPackageName());
      // Takes the first launcher match. If the manifest declares none, get(0) throws.
      ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
      launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
      // setup() runs create, start, postCreate, resume and makes the activity visible.
      ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, launcher).setup();
      // Runs posted work, so engine calls made during start-up are logged before this returns.
      idle();
      return game;
   }

   static void idle()
   {
      // Runs the main looper's tasks that are due now; delayed ones stay queued.
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** The engine calls so far, as "name(args)". */
   static List<String> engineCalls()
   {
      List<String> calls = new ArrayList<String>();
      // Engine calls are read back in order from the Engine log tag.
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
         calls.add(item.msg);
      return calls;
   }
}
