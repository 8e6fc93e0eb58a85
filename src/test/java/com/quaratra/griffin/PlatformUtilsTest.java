/*
 * Drives PlatformUtils through Robolectric. Each test starts from the GameActivity launched in
 * start() and changes the simulated device through shadows, the LocalServer or the fake Contacts
 * provider. It then checks return values, started intents and the engine calls that Game records.
 * Asynchronous calls follow one order: wait with get() on what the call returns, then call
 * processAsyncResults, after which the engine callback is the last entry of Game.engineCalls().
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.Spanned;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxBitmap;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PlatformUtilsTest
{
   /**
    * Activity launched in start(); tests reach the simulated package manager, window manager and
    * started intents through it.
    */
   private GameActivity game;

   @Before
   public void start()
   {
      game = Game.launch().get();
   }

   /**
    * Most recent entry of Game.engineCalls(). With no entries, get(-1) throws
    * IndexOutOfBoundsException, so call it only after something has reached the engine.
    */
   private static String lastEngineCall()
   {
      List<String> calls = Game.engineCalls();
      return calls.get(calls.size() - 1);
   }

   /** Plays the device's contacts: Ann (two numbers, a photo) and Bob (one number, no photo). */
   public static class Contacts extends ContentProvider
   {
      /**
       * PNG bytes served as contact 1's photo. contactsAndTheirPhotos sets them before registering
       * the provider, and the field is static because Robolectric creates the provider instance
       * itself.
       */
      static byte[] photo;

      @Override
      public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
      {
         // Queries are dispatched by path alone; projection and sort order are ignored, so each
         // query gets the fixed columns below.
         if (uri.getPath().equals("/contacts"))
         {
            MatrixCursor people = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number", "photo_id" });
            people.addRow(new Object[] { 1, "Ann", 1, 10 });
            people.addRow(new Object[] { 2, "Bob", 1, 0 });
            return people;
         }
         if (uri.getPath().equals("/data/phones"))
         {
            MatrixCursor phones = new MatrixCursor(new String[] { "data1" });
            // The contact id ends the selection: a selection ending in " 1" returns Ann's two
            // numbers, and any other selection returns Bob's one number.
            if (selection.endsWith(" 1"))
            {
               phones.addRow(new Object[] { "555-0101" });
               phones.addRow(new Object[] { "555-0102" });
            }
            else
               phones.addRow(new Object[] { "555-0200" });
            return phones;
         }
         // Any other path is treated as a photo lookup. Only /contacts/1/photo gets a row, so
         // Bob's lookup yields an empty cursor.
         MatrixCursor photos = new MatrixCursor(new String[] { "data15" });
         if (uri.getPath().equals("/contacts/1/photo"))
            photos.addRow(new Object[] { photo });
         return photos;
      }

      @Override public boolean onCreate() { return true; }
      @Override public String getType(Uri uri) { return null; }
      @Override public Uri insert(Uri uri, ContentValues values) { return null; }
      @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
      @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
   }

   @Test
   public void preferencesPersist()
   {
      // Unset keys read as false and as the empty string, not null.
      assertFalse(PlatformUtils.getBooleanPreference("sound"));
      assertEquals("", PlatformUtils.getStringPreference("name"));
      PlatformUtils.setBooleanPreference("sound", true);
      PlatformUtils.setStringPreference("name", "Ann");
      // replaceSaveGameId stores the value that getStringPreference reads back under "identifier".
      PlatformUtils.replaceSaveGameId("save-7");
      assertTrue(PlatformUtils.getBooleanPreference("sound"));
      assertEquals("Ann", PlatformUtils.getStringPreference("name"));
      assertEquals("save-7", PlatformUtils.getStringPreference("identifier"));
   }

   @Test
   public void deviceInfoWithAndWithoutCoppa() throws Exception
   {
      // Second launch. The run counters checked below expect 2: the launch in start() plus this
      // one.
      Game.launch();
      PlatformUtils.setBooleanPreference("isCoppaEnabled", true);
      PlatformUtils.setStringPreference("coppaId", "coppa-1");
      // With COPPA on, device_id is the stored coppaId, the Android identifiers are left out, and
      // the JSON carries an error naming getIdentifierType.
      JSONObject coppa = new JSONObject(PlatformUtils.getDeviceInfo());
      assertEquals("coppa-1", coppa.getString("device_id"));
      assertFalse(coppa.has("android_identifiers"));
      assertTrue(coppa.getString("error").contains("getIdentifierType"));

      PlatformUtils.setBooleanPreference("isCoppaEnabled", false);
      JSONObject info = new JSONObject(PlatformUtils.getDeviceInfo());
      // Each of these keys must be present once COPPA is off; a failed assertion reports the
      // missing key as its message.
      for (String key : "locale language os_version device_model device_manufacturer software_version appid os_type timezone_gmt_offset memory_cap identifier_type android_identifiers".split(" "))
         assertTrue(key, info.has(key));
      assertFalse(info.has("error"));
      assertEquals("1.0", info.getString("software_version"));
      assertEquals("com.quaratra.griffin", info.getString("appid"));
      assertEquals("android", info.getString("os_type"));
      // api_version is read as the two-character string "01", not a number.
      assertEquals("01", info.getString("api_version"));
      assertEquals(2, info.getInt("run_number"));
      assertEquals(2, info.getInt("run_number_this_version"));
      // A second call returns the same device_id, so the id is not regenerated on each call.
      assertEquals(info.getString("device_id"), new JSONObject(PlatformUtils.getDeviceInfo()).getString("device_id"));
   }

   @Test
   public void storeTypeFollowsTheDeviceAndItsStores()
   {
      // With no store package installed, Google billing is reported and Amazon billing is not.
      assertTrue(PlatformUtils.hasGoogleBilling());
      assertFalse(PlatformUtils.hasAmazonBilling());

      PackageInfo amazonStore = new PackageInfo();
      amazonStore.packageName = "com.amazon.venezia";
      amazonStore.applicationInfo = new ApplicationInfo();
      amazonStore.applicationInfo.packageName = amazonStore.packageName;
      // Installing the Amazon store package turns Amazon billing on without turning Google billing
      // off.
      shadowOf(game.getPackageManager()).installPackage(amazonStore);
      assertTrue(PlatformUtils.hasAmazonBilling());
      assertTrue(PlatformUtils.hasGoogleBilling());
      // isInstalled takes a regular expression that has to cover the whole package name:
      // "com.amazon" fails even though com.amazon.venezia starts with it.
      assertTrue(PlatformUtils.isInstalled("com\\.amazon\\..*"));
      assertFalse(PlatformUtils.isInstalled("com.amazon"));

      // The manufacturer alone marks the device as a Kindle Fire, and there Google billing is
      // reported off even though the installed packages are unchanged.
      ShadowBuild.setManufacturer("Amazon");
      assertTrue(PlatformUtils.isKindleFire());
      assertFalse(PlatformUtils.hasGoogleBilling());
   }

   @Test
   public void deviceQueries()
   {
      shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
      assertTrue(PlatformUtils.hasTelephony());
      shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
      assertFalse(PlatformUtils.hasTelephony());

      WindowManager windows = (WindowManager) game.getSystemService(Context.WINDOW_SERVICE);
      // 320.2 and 318.7 average to 319.45, which is expected to come back as the int 319.
      shadowOf(windows.getDefaultDisplay()).setXdpi(320.2f);
      shadowOf(windows.getDefaultDisplay()).setYdpi(318.7f);
      assertEquals(319, PlatformUtils.getScreenDpi());
      assertEquals(Locale.getDefault().toString(), PlatformUtils.getCurrentLocale());
      assertEquals("1.0", PlatformUtils.getSoftwareVersion());

      // The storage dir is the external cache dir only while external storage is mounted; once it
      // is removed, the result is null.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      assertEquals(game.getExternalCacheDir().getAbsolutePath(), PlatformUtils.getStorageDir());
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
      assertNull(PlatformUtils.getStorageDir());
   }

   @Test
   public void webRequestsSyncAndAsync() throws Exception
   {
      try (LocalServer server = new LocalServer())
      {
         // Even with gzip set on the server, the response body must come back as the plain text.
         server.body = "{\"ok\":1}";
         server.gzip = true;
         server.digest = "d1";
         HttpUtils.HttpResponse response = PlatformUtils.webRequest(server.url("/api"), "a=1&b=2");
         assertEquals("{\"ok\":1}", new String(response.body, "UTF-8"));
         assertEquals("d1", response.getHeader("x-tc-digest"));
         // The server records each request as method, path and form body; this POST is the first.
         assertEquals("POST /api a=1&b=2", server.requests.get(0));
         // webRequestSync returns just the body bytes of the same response.
         assertArrayEquals(response.body, PlatformUtils.webRequestSync(server.url("/api"), "a=1"));

         // get() waits for the request to finish. The callback, carrying request id 7, status,
         // digest and body, reaches the engine only once processAsyncResults is called.
         PlatformUtils.webRequestAsync(server.url("/api"), "a=1", 99L, 7).get();
         PlatformUtils.processAsyncResults();
         assertEquals("doCallback(requestId=7, success=true, statusCode=200, checksum=d1, body={\"ok\":1})", lastEngineCall());

         // A 500 status gives a failed callback. webRequestSync returns null for it, and also for
         // a dropped connection.
         server.status = 500;
         PlatformUtils.webRequestAsync(server.url("/api"), "a=1", 99L, 8).get();
         PlatformUtils.processAsyncResults();
         assertTrue(lastEngineCall().startsWith("doCallback(requestId=8, success=false"));
         assertNull(PlatformUtils.webRequestSync(server.url("/api"), "a=1"));
         server.drop = true;
         assertNull(PlatformUtils.webRequestSync(server.url("/api"), "a=1"));
         server.drop = false;

         // Counting calls first shows that a cancelled request still yields exactly one callback,
         // for id 9, and that a second processAsyncResults does not deliver it again.
         int calls = Game.engineCalls().size();
         PlatformUtils.cancelAsyncWebRequest(PlatformUtils.webRequestAsync(server.url("/api"), "a=1", 99L, 9));
         PlatformUtils.processAsyncResults();
         PlatformUtils.processAsyncResults();
         assertEquals(calls + 1, Game.engineCalls().size());
         assertTrue(lastEngineCall().startsWith("doCallback(requestId=9"));
      }
   }

   @Test
   public void downloadsLeaveAFileOnlyOnSuccess() throws Exception
   {
      // Downloads go into their own directory, so its listing shows every file left behind.
      File dir = new File(game.getCacheDir(), "downloads");
      dir.mkdirs();
      try (LocalServer server = new LocalServer())
      {
         server.body = "level data";
         server.gzip = true;
         File level = new File(dir, "level.dat");
         assertTrue(PlatformUtils.downloadUrl(server.url("/level"), level.getPath()));
         assertEquals("level data", new String(Files.readAllBytes(level.toPath()), "UTF-8"));

         // A 404 must return false and leave no partial missing.dat: the directory still holds
         // only level.dat.
         server.status = 404;
         assertFalse(PlatformUtils.downloadUrl(server.url("/missing"), new File(dir, "missing.dat").getPath()));
         assertArrayEquals(new String[] { "level.dat" }, dir.list());

         server.status = 200;
         String target = new File(dir, "async.dat").getPath();
         // The async download reports success and the target path to the engine once
         // processAsyncResults runs.
         PlatformUtils.downloadUrlAsync(server.url("/level"), target, 5L).get();
         PlatformUtils.processAsyncResults();
         assertEquals("doCallback(success=true, targetPath=" + target + ")", lastEngineCall());
      }
   }

   @Test
   public void contactsAndTheirPhotos() throws Exception
   {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      // A 3x2 PNG, so a decoded thumbnail 3 pixels wide shows the photo bytes came through.
      Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
      Contacts.photo = png.toByteArray();
      // Registers the fake provider under the contacts authority, so the contact queries reach it.
      Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");

      String[][] contacts = PlatformUtils.getContacts();
      // Each row is the id, then the name, then each phone number of that contact.
      assertArrayEquals(new String[] { "1", "Ann", "555-0101", "555-0102" }, contacts[0]);
      assertArrayEquals(new String[] { "2", "Bob", "555-0200" }, contacts[1]);

      byte[] thumb = PlatformUtils.getThumbDataForContact("1");
      assertEquals(3, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
      // A contact without a photo, and an id that is not a number, both give an empty array rather
      // than null.
      assertEquals(0, PlatformUtils.getThumbDataForContact("2").length);
      assertEquals(0, PlatformUtils.getThumbDataForContact("Ann").length);
   }

   @Test
   public void smsMailAndLinksOpenTheirApps() throws Exception
   {
      // The test waits with get() and runs processAsyncResults before checking the smsto intent
      // and the engine call carrying the passed 42.
      PlatformUtils.sendSMS("555-0101", "Join me", 42L).get();
      PlatformUtils.processAsyncResults();
      Intent sms = shadowOf(game).getNextStartedActivity();
      assertEquals(Uri.parse("smsto:555-0101"), sms.getData());
      assertEquals("Join me", sms.getStringExtra("sms_body"));
      assertEquals("doNativeActionWithParameter(42, true)", lastEngineCall());

      PlatformUtils.sendEmail("ann@example.test", "Hi", "<b>Come</b> play", true);
      // The started activity carries the mail intent in EXTRA_INTENT. With the last argument true,
      // the body is treated as HTML and becomes a Spanned whose text has the tags removed.
      Intent mail = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Uri.parse("mailto:ann@example.test"), mail.getData());
      assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
      assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT) instanceof Spanned);
      assertEquals("Come play", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());

      // Links open through a plain ACTION_VIEW on the given URL.
      PlatformUtils.redirectToURL("http://example.test/news");
      Intent link = shadowOf(game).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, link.getAction());
      assertEquals(Uri.parse("http://example.test/news"), link.getData());
   }

   @Test
   public void textIsMeasuredAndWrapped()
   {
      Paint paint = Cocos2dxBitmap.newPaint("sans-serif", 20, 0);
      Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
      // Line height is descent minus ascent of the paint Cocos2dxBitmap builds; for size 20 it
      // exceeds 20.
      assertEquals(metrics.descent - metrics.ascent, PlatformUtils.lineHeightForFont("sans-serif", 20, 0));
      assertTrue(PlatformUtils.lineHeightForFont("sans-serif", 20, 0) > 20);

      // One pixel wider than "one two": that pair fits on one line, adding "three" does not, and
      // the newline puts "four" on its own line.
      int width = (int) paint.measureText("one two") + 1;
      assertArrayEquals(new String[] { "one two", "three", "four" },
         PlatformUtils.linesFromText("one two three\nfour", "sans-serif", 20, width, 0));
   }

   @Test
   public void deviceVibratesHoldsTheWakeLockAndMakesTheCacheDir()
   {
      PlatformUtils.vibrate();
      // vibrate runs for a fixed 1500 ms.
      assertEquals(1500, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

      PlatformUtils.acquireWakeLock();
      PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
      assertTrue(lock.isHeld());
      // A second release, when the lock is no longer held, must not throw.
      PlatformUtils.releaseWakeLock();
      PlatformUtils.releaseWakeLock();
      assertFalse(lock.isHeld());

      String dir = new File(game.getCacheDir(), "assets").getPath();
      // createCacheDir returns true when it makes the directory and false when the directory
      // already exists, and it leaves a .nomedia file inside.
      assertTrue(PlatformUtils.createCacheDir(dir));
      assertFalse(PlatformUtils.createCacheDir(dir));
      assertTrue(new File(dir, ".nomedia").exists());
   }

   @Test
   public void pushRegistrationIsSent()
   {
      // Clearing earlier services makes the next started service the registration.
      shadowOf(game.getApplication()).clearStartedServices();
      PlatformUtils.registerForPush();
      Intent registration = shadowOf(game.getApplication()).getNextStartedService();
      // Registration uses the C2DM REGISTER action in the Google services framework package, with
      // the sender id and a PendingIntent created by this app's package.
      assertEquals("com.google.android.c2dm.intent.REGISTER", registration.getAction());
      assertEquals("com.google.android.gsf", registration.getPackage());
      assertEquals("push-sender@mail.example", registration.getStringExtra("sender"));
      assertEquals(game.getPackageName(), ((PendingIntent) registration.getParcelableExtra("app")).getCreatorPackage());
   }

   @Test
   public void offerWallUrlCarriesTheParams()
   {
      // The params are form-encoded ("=" as %3D, space as +) and appended as tp_params with "&",
      // since the URL already has a query.
      PlatformUtils.showTrialPayOfferWall("Offers", "http://tp.test/?a=1", "sid=7 x");
      Game.idle();
      Intent shown = shadowOf(game).getNextStartedActivity();
      assertEquals(WebViewActivity.class.getName(), shown.getComponent().getClassName());
      assertEquals("http://tp.test/?a=1&tp_params=sid%3D7+x", shown.getStringExtra("url"));
      // With empty params, nothing is appended to the URL.
      PlatformUtils.showTrialPayOfferWall("Offers", "http://tp.test/?a=1", "");
      List<Intent> sent = shadowOf(game.getApplication()).getBroadcastIntents();
      // Each call also sends a show broadcast. The second-to-last broadcast is the first call's,
      // with the header; the last is the second call's, with the bare URL.
      Intent first = sent.get(sent.size() - 2);
      assertEquals("com.quaratra.trialpay.webview.show", first.getAction());
      assertEquals("http://tp.test/?a=1&tp_params=sid%3D7+x", first.getStringExtra("url"));
      assertEquals("Offers", first.getStringExtra("header"));
      assertEquals("http://tp.test/?a=1", sent.get(sent.size() - 1).getStringExtra("url"));
   }
}
