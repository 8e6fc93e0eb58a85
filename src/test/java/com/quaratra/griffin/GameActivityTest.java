/*
 * Robolectric tests start GameActivity through Game.launch, as the launcher would, and check what
 * it sets up and what reaches the engine. Engine calls are read back as "name(args)" strings from
 * the "Engine" log, and counted with Collections.frequency to show whether an event was delivered
 * again. Broadcasts and posted work reach the engine through the main looper, so each check
 * follows Game.idle. AudioFocus events and PlatformUtils statics live beyond one test: the audio
 * tests clear AudioFocus, and the notification test resets PlatformUtils fields by reflection so
 * the code behaves as it would in a fresh process.
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
   /**
    * The exact engine call made when background music starts; counting it shows whether music was
    * started again.
    */
   private static final String MUSIC = "playBackgroundMusic(tiny_village_music.mp3, true)";

   private static <T extends View> T view(android.app.Activity activity, String name)
   {
      // Looks up the view by its resource name through getIdentifier; the generic return is
      // unchecked, so a view of the wrong type fails with ClassCastException at the caller's
      // assignment.
      return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
   }

   /** Sets a static field of PlatformUtils as a new process finds it. */
   private static void setStatic(String name, Object value) throws Exception
   {
      // getDeclaredField throws NoSuchFieldException if the field is renamed; set takes a null
      // target because the field is static.
      Field field = PlatformUtils.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
   }

   private static void pressBack(android.app.Activity activity)
   {
      // Both down and up are sent, because Android acts on back at key up, after a tracked key
      // down.
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
   }

   /** Also the start command of the README: it prints what reached the engine. */
   @Test
   public void startsAsTheLauncherStartsIt()
   {
      ActivityController<GameActivity> controller = Game.launch();
      GameActivity game = controller.get();

      // The layout is checked through its ids, the .nomedia file in the external cache, a stored
      // muteMusic default, and the music call.
      assertTrue(view(game, "textField") instanceof GriffinEditText);
      assertTrue(view(game, "glview") instanceof Cocos2dxGLSurfaceView);
      assertTrue(new File(game.getExternalCacheDir(), ".nomedia").exists());
      // The key exists right after launch, before the settings screen was ever opened, so defaults
      // are written at startup.
      assertTrue(PreferenceManager.getDefaultSharedPreferences(game).contains("muteMusic"));
      assertTrue(Game.engineCalls().contains(MUSIC));

      game.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
      Game.idle();
      // One locale broadcast gives exactly one onLocaleChanged call.
      assertEquals(1, Collections.frequency(Game.engineCalls(), "onLocaleChanged()"));

      controller.pause().stop().destroy();
      // Pausing on the way to destroy leaves setPaused(true) as the engine's last call.
      assertEquals("setPaused(true)", Game.engineCalls().get(Game.engineCalls().size() - 1));
      game.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
      Game.idle();
      // A locale broadcast after destroy no longer reaches the engine, so the count stays at 1.
      assertEquals(1, Collections.frequency(Game.engineCalls(), "onLocaleChanged()"));
      for (String call : Game.engineCalls())
         System.out.println("engine: " + call);
   }

   @Test
   public void volumeKeysChangeTheMusicVolume()
   {
      GameActivity game = Game.launch().get();
      AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
      // Starts from volume 5 so that each key's one-step change shows: 5 goes to 6 and back to 5.
      audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

      assertTrue(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
      assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
      assertTrue(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
      assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
      // Keys other than volume are not handled here, so onKeyDown returns false.
      assertFalse(game.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
      pressBack(game);
      assertTrue(game.isFinishing());
   }

   @Test
   public void musicWaitsWhileFocusIsLostAndRestartsWhenItReturns()
   {
      // AudioFocus keeps its events in static state, so earlier tests must not leak into this one.
      AudioFocus.clearEvents();
      ActivityController<GameActivity> controller = Game.launch().windowFocusChanged(true);
      assertTrue(Cocos2dxActivity.isBackgroundMusicPlaying());
      int played = Collections.frequency(Game.engineCalls(), MUSIC);

      // Losing window focus, then pausing and resuming, does not start the music again; it is
      // marked as waiting instead.
      controller.windowFocusChanged(false).pause().resume();
      Game.idle();
      assertEquals(played, Collections.frequency(Game.engineCalls(), MUSIC));
      assertTrue(AudioFocus.isMusicWaiting());

      // Getting window focus back plays the music exactly once more and clears the waiting state.
      controller.windowFocusChanged(true);
      Game.idle();
      assertEquals(played + 1, Collections.frequency(Game.engineCalls(), MUSIC));
      assertFalse(AudioFocus.isMusicWaiting());

      // With muteMusic set, a pause and resume start no music, so the count stays at played + 1.
      PlatformUtils.setBooleanPreference("muteMusic", true);
      controller.pause().resume();
      Game.idle();
      assertEquals(played + 1, Collections.frequency(Game.engineCalls(), MUSIC));
   }

   @Test
   public void screenEventsAreRecorded()
   {
      GameActivity game = Game.launch().get();
      game.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
      Game.idle();
      // Screen off is recorded as the last event and also counts as lost focus.
      assertTrue(AudioFocus.isLastEvent(AudioFocus.AudioFocusEvent.SCREENOFF));
      assertTrue(AudioFocus.isFocusLost());
      game.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
      game.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
      Game.idle();
      // Screen on followed by user present leaves USERPRESENT as the last event.
      assertTrue(AudioFocus.isLastEvent(AudioFocus.AudioFocusEvent.USERPRESENT));
      AudioFocus.clearEvents();
   }

   @Test
   public void engineEventsReachTheEngineOnce()
   {
      ActivityController<GameActivity> controller = Game.launch();
      // After a pause and resume, one locale broadcast still gives exactly one onLocaleChanged
      // call.
      controller.pause().resume();
      controller.get().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
      controller.get().onLowMemory();
      // A VIEW intent that arrives while running is passed to the engine as onNewUri with the URI
      // string.
      controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("griffin://gift/7")));
      Game.idle();
      assertEquals(1, Collections.frequency(Game.engineCalls(), "onLocaleChanged()"));
      assertTrue(Game.engineCalls().contains("onLowMemory()"));
      assertTrue(Game.engineCalls().contains("onNewUri(griffin://gift/7)"));

      // A VIEW intent at launch is passed to the engine as setLaunchUri instead.
      Robolectric.buildActivity(GameActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("griffin://start"))).setup();
      assertTrue(Game.engineCalls().contains("setLaunchUri(griffin://start)"));
   }

   @Test
   public void webViewShowsThePageWalksBackAndCloses()
   {
      GameActivity game = Game.launch().get();
      // displayWebView works through the main looper, so the started activity is read only after
      // Game.idle.
      PlatformUtils.displayWebView("http://example.test/a");
      Game.idle();
      Intent shown = shadowOf(game).getNextStartedActivity();
      assertEquals(WebViewActivity.class.getName(), shown.getComponent().getClassName());

      // Built from the started intent, so WebViewActivity reads its URL the same way it would on a
      // real start.
      WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shown).setup().get();
      WebView page = view(web, "webView");
      ShadowWebView shadowPage = shadowOf(page);
      assertEquals("http://example.test/a", shadowPage.getLastLoadedUrl());
      // The progress bar, whose id is spelled porgressBar, shows until onPageFinished and is then
      // GONE.
      assertEquals(View.VISIBLE, view(web, "porgressBar").getVisibility());
      shadowPage.getWebViewClient().onPageFinished(page, "http://example.test/a");
      assertEquals(View.GONE, view(web, "porgressBar").getVisibility());

      // Back walks back in the page's history while it can, keeping the activity open, and
      // finishes the activity once it cannot.
      shadowPage.setCanGoBack(true);
      pressBack(web);
      assertEquals(1, shadowPage.getGoBackInvocations());
      assertFalse(web.isFinishing());
      shadowPage.setCanGoBack(false);
      pressBack(web);
      assertTrue(web.isFinishing());

      WebViewActivity other = Robolectric.buildActivity(WebViewActivity.class, shown).setup().get();
      // closeWebView finishes an open WebViewActivity from the game side.
      PlatformUtils.closeWebView();
      Game.idle();
      assertTrue(other.isFinishing());

      // As on Android, a web view finished in onCreate goes straight to onDestroy.
      ActivityController<WebViewActivity> noUrl = Robolectric.buildActivity(WebViewActivity.class, new Intent()).create();
      // With no URL in its intent, the activity finishes during onCreate, so the test destroys it
      // straight from the created state.
      assertTrue(noUrl.get().isFinishing());
      noUrl.destroy();
   }

   @Test
   public void localNotificationIsScheduledShownAndCleared() throws Exception
   {
      GameActivity game = Game.launch().get();
      ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
      NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);

      long now = System.currentTimeMillis();
      // The delay is given in seconds as a double, with the message first and the title last.
      PlatformUtils.scheduleLocalNotification("Your crops are ready", 90.9, "harvest");
      ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
      // Integer division accepts a trigger from 90000 to 90999 ms after now; that covers 90.9 s,
      // or 90 s plus however long the call takes.
      assertEquals(90, (alarm.getTriggerAtMs() - now) / 1000);

      // Firing the alarm shows the notification with the message as text, the last argument as
      // title, the icon drawable, and a content intent that opens GameActivity.
      alarms.fireAlarm(alarm);
      Game.idle();
      Notification shown = shadowOf(notifications).getAllNotifications().get(0);
      assertEquals("Your crops are ready", shown.extras.getString(Notification.EXTRA_TEXT));
      assertEquals("harvest", shown.extras.getString(Notification.EXTRA_TITLE));
      assertEquals(game.getResources().getIdentifier("icon", "drawable", game.getPackageName()), shown.getSmallIcon().getResId());
      assertEquals(GameActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

      PlatformUtils.clearNotifications();
      // clearNotifications removes both the pending alarms and the notifications already shown.
      assertTrue(alarms.getScheduledAlarms().isEmpty());
      assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

      PlatformUtils.setBooleanPreference("disable_notifications", true);
      PlatformUtils.scheduleLocalNotification("Your crops are ready", 1, "harvest");
      // With disable_notifications set, an alarm is still scheduled, but firing it shows nothing.
      alarms.fireAlarm(alarms.peekNextScheduledAlarm());
      Game.idle();
      assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

      // A new process: a receiver may clear before initialize, and request codes go on after it.
      int stored = Integer.parseInt(PlatformUtils.getStringPreference("lastNotificationId"));
      // Nulling activity and zeroing notificationRequestId puts PlatformUtils in the state a new
      // process starts in; the Context overload of clearNotifications must then work without an
      // activity.
      setStatic("activity", null);
      setStatic("notificationRequestId", 0);
      PlatformUtils.clearNotifications(game.getApplicationContext());
      assertTrue(alarms.getScheduledAlarms().isEmpty());
      Game.launch();
      PlatformUtils.scheduleLocalNotification("Your crops are ready", 1, "harvest");
      // After a relaunch, the next request id continues from the stored lastNotificationId rather
      // than the zeroed field: if stored was 3, it becomes 4.
      assertEquals(Integer.toString(stored + 1), PlatformUtils.getStringPreference("lastNotificationId"));
   }

   @Test
   public void settingsScreenEditsThePreferences()
   {
      GameActivity game = Game.launch().get();
      PlatformUtils.openSettings();
      Game.idle();
      // openSettings starts SettingsActivity through the main looper, so the intent is read only
      // after Game.idle.
      Intent opened = shadowOf(game).getNextStartedActivity();
      assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
      SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();

      assertFalse(PlatformUtils.getBooleanPreference("muteMusic"));
      // The first list item is the muteMusic preference; clicking it turns the value from false to
      // true.
      shadowOf(settings.getListView()).performItemClick(0);
      assertTrue(PlatformUtils.getBooleanPreference("muteMusic"));
   }

   @Test
   public void installReferrerIsStoredAndReported() throws Exception
   {
      GameActivity game = Game.launch().get();
      // setPackage makes the broadcast explicit, so it reaches the app's own referrer receiver.
      game.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(game.getPackageName()));
      Game.idle();
      // A referrer broadcast without the "referrer" extra stores nothing.
      assertFalse(PreferenceManager.getDefaultSharedPreferences(game).contains("google_market_referrer"));

      game.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(game.getPackageName())
         .putExtra("referrer", "utm_source=friends"));
      Game.idle();
      JSONObject info = new JSONObject(PlatformUtils.getDeviceInfo());
      // A stored referrer appears in getDeviceInfo under android_identifiers.referrer_str.
      assertEquals("utm_source=friends", info.getJSONObject("android_identifiers").getString("referrer_str"));
   }

   @Test
   public void engineKeysAndTextFieldBack()
   {
      GameActivity game = Game.launch().get();
      EditText field = view(game, "textField");
      InputMethodManager imm = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(field, 0);
      // Back seen by the text field before the IME hides the soft keyboard.
      field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      assertFalse(shadowOf(imm).isSoftInputVisible());

      // handleMenuKey and handleBackKey are posted to the main looper, so each check follows
      // Game.idle: the first opens the options menu, the second finishes the game.
      PlatformUtils.handleMenuKey();
      Game.idle();
      assertNotNull(shadowOf(game).getOptionsMenu());

      PlatformUtils.handleBackKey();
      Game.idle();
      assertTrue(game.isFinishing());
   }
}
