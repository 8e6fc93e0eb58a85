package com.quaratra.griffin;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The player's settings: the preferences xml that PlatformUtils.initialize takes.
 */
public class SettingsActivity extends PreferenceActivity
{
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Resolved by name at run time; a missing preferences xml yields id 0.
      addPreferencesFromResource(getResources().getIdentifier("preferences", "xml", getPackageName()));
   }
}
