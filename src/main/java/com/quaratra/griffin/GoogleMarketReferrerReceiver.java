/*
 * Saves the install referrer from an incoming broadcast's "referrer" extra into the default shared
 * preferences, and getReferrer reads it back, or an empty string if none was saved. If the extras
 * or the referrer are missing, a warning is logged and any earlier value stays.
 */
package com.quaratra.griffin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class GoogleMarketReferrerReceiver extends BroadcastReceiver
{
   private static final String TAG = "GoogleMarketReferrerReceiver";

   public static String getReferrer(SharedPreferences settings)
   {
      return settings.getString("google_market_referrer", "");
   }

   public GoogleMarketReferrerReceiver()
   {
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      Bundle bundle = intent.getExtras();
      if (bundle == null)
      {
         Log.w(TAG, "no extras from Intent");
         return;
      }

      String referrer = bundle.getString("referrer");
      if (referrer == null)
      {
         Log.w(TAG, "no referrer from extras");
         return;
      }

      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
      // commit writes synchronously, so the value is saved before onReceive returns.
      settings.edit().putString("google_market_referrer", referrer).commit();
   }
}
