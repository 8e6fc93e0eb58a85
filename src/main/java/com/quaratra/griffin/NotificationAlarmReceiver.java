/*
 * Turns alarm intent extras into a notification: title, label, message, icon id and the class name
 * of the activity to open. That class is loaded by name and must be an Activity subclass.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationAlarmReceiver extends BroadcastReceiver
{
   @Override
   public void onReceive(Context context, Intent intent)
   {
      try
      {
         Bundle bundle = intent.getExtras();
         String title = bundle.getString("title");
         String label = bundle.getString("label");
         String message = bundle.getString("message");
         String activityName = bundle.getString("activity");
         int iconId = bundle.getInt("iconid");
         // A null bundle, a missing or non-Activity class name, or a failure inside
         // showNotification all throw and are caught below.
         PlatformUtils.showNotification(context, message, label, title, iconId, Class.forName(activityName).asSubclass(Activity.class));
      }
      catch(Exception ex)
      {
         // Incomplete extras or an unknown activity class: no notification is shown.
      }
   }
}
