package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the C2DM push helper (outside code), under the names the game calls. Google's push
 * service is not rebuilt: register(context, sender) sends it the registration request.
 */
public class C2DMessaging
{
   public static void register(Context context, String sender)
   {
      Intent registration = new Intent("com.google.android.c2dm.intent.REGISTER");
      registration.setPackage("com.google.android.gsf");
      registration.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
      registration.putExtra("sender", sender);
      context.startService(registration);
   }
}
