/*
 * Bridges a native game engine to Android through static state that initialize fills (preferences,
 * device config, the activity, a wake lock, storage dirs, a callback scheduler and, on builds
 * where isGoogleBuild() is true, a billing controller); many other methods read this state without
 * null checks, so initialize must run first. Web posts, downloads and SMS launches run on a cached
 * thread pool inside CallbackScheduler; each task keeps its results in its own fields until
 * processAsyncResults is polled, which then calls the task's native doCallback on the polling
 * thread. Preference writes share one lazily created editor that commitPreferences commits and
 * drops. Local notifications are scheduled as alarms whose request codes count up in the
 * preference "lastNotificationId", and clearNotifications reads that count back to cancel them. UI
 * work goes through broadcasts or runOnUiThread on the stored activity.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxBitmap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static fields and methods, so one copy of the state serves the whole process and is
 * read from the UI thread and from the scheduler's worker threads.
 */
public class PlatformUtils
{
//    configuration state
   private static SharedPreferences preferences = null;
   /**
    * Created on demand by getPreferencesEditor and set back to null by commitPreferences, so each
    * set*Preference call fills and commits a fresh editor.
    */
   private static SharedPreferences.Editor preferencesEditor = null;
   /**
    * Built in initialize; the getters that use it dereference it directly and so require
    * initialize to have run.
    */
   private static DeviceConfig deviceInfo = null;
   /**
    * Used only by getScreenDpi.
    */
   private static WindowManager windowManager = null;

//    misc state
   private static String bundleDir = null;
   /**
    * Stored in initialize and used as the Context for intents, broadcasts and system services;
    * clearNotifications() without arguments does nothing while it is still null.
    */
   private static Activity activity = null;

   /**
    * Set in initialize from the FLAG_DEBUGGABLE bit of this package's ApplicationInfo.
    */
   static public boolean debuggable = false;

//    state for platform functions (notifications, callbacks, etc)
   private static CallbackScheduler callbackScheduler = null;
   /**
    * Id passed to NotificationManager.notify and incremented on each shown notification, so a new
    * one does not replace the previous one; it starts again at 0 in each process.
    */
   private static int notificationCount = 0;
   /**
    * Request code for the next scheduled alarm; initialize seeds it from the stored
    * "lastNotificationId" and scheduleLocalNotification increments and stores it after each alarm.
    */
   private static int notificationRequestId = 0;

   /**
    * Filled on the first fontExists call with the names of the .ttf files in /system/fonts,
    * without the extension, and reused on every later call.
    */
   private static ArrayList<String> systemFontNames = null;

   /**
    * Both are created in initialize; acquireWakeLock and releaseWakeLock need them to be set.
    */
   private static PowerManager powerManager;
   private static PowerManager.WakeLock wakeLock;

   /**
    * External cache and files directories of the app, set in initialize; getStorageDir reports the
    * cache one.
    */
   private static File cacheDir = null;
   private static File permanentDir = null;

//    Google purchasing
   private static BillingController googleBillingController = null;
   /**
    * Added as a listener to the billing controller, registered with the static robotmedia
    * controller by onIAB3Unavailable, and removed from both in shutdown.
    */
   private static BillingCallback billingObserver = null;

//    TStore purchasing
   private static Griffin tstoreObserver = null;

   /**
    * Runs tasks on worker threads but keeps each future paired with its task, so results are
    * reported by doCallback on whichever thread polls runCompletedCallbacks rather than on the
    * worker.
    */
   private static class CallbackScheduler
   {
      /**
       * A cached pool starts a new thread whenever none is idle, so a slow request does not hold
       * up the others.
       */
      private final ExecutorService executor = Executors.newCachedThreadPool();
      /**
       * ConcurrentHashMap lets runCompletedCallbacks remove entries while it iterates, without
       * ConcurrentModificationException, even while submitTask adds new ones from another thread.
       */
      private Map<Future<?>, RunnableCallback> pendingTasks = new ConcurrentHashMap<Future<?>, RunnableCallback>();

      /**
       * The task may already be finished before the put, which does no harm because
       * runCompletedCallbacks only asks isDone; the returned future is the handle that
       * cancelAsyncDownload and cancelAsyncWebRequest take.
       */
      public Future<?> submitTask(RunnableCallback task)
      {
         Future<?> future = executor.submit(task);
         pendingTasks.put(future, task);
         return future;
      }

      /**
       * Stops new submissions; tasks already running go on, but their callbacks are delivered only
       * if runCompletedCallbacks is polled again.
       */
      public void shutdown ()
      {
         executor.shutdown();
      }

      /**
       * A future counts as done when it finished normally, threw, or was cancelled, so cancelled
       * tasks also get doCallback with whatever fields they had set; unfinished ones stay in the
       * map for the next poll.
       */
      public void runCompletedCallbacks()
      {
         for (Map.Entry<Future<?>, RunnableCallback> entry : pendingTasks.entrySet()) {
            Future<?> future = entry.getKey();
            if (future.isDone()) {
               // The callback runs before the entry is removed, so removal follows delivery and
               // the next poll skips this task.
               entry.getValue().doCallback();
               pendingTasks.remove(future);
            }
         }
      }
   }

   /**
    * run does the work on a worker thread; doCallback reports the outcome later from the polling
    * thread.
    */
   private interface RunnableCallback extends Runnable
   {
      void doCallback ();
   }

   /**
    * Posts a_data to a_url and keeps body, checksum header, status and success for the native
    * doCallback to read.
    */
   private static class WebRequest implements RunnableCallback
   {
      /**
       * Checksum "" and status 0 are preset so a request whose post fails still reports defined
       * values.
       */
      WebRequest(String a_url, String a_data, long a_callback, int a_requestId)
      {
         url = a_url;
         request = a_data;
         callback = a_callback;
         requestId = a_requestId;
         checksum = "";
         statusCode = 0;
      }

      @Override
      public void run()
      {
         traceEntry();

         // webRequest returns null when the post throws PlatformException, which leads to the else
         // branch.
         final HttpUtils.HttpResponse response = webRequest(url, request);

         if (response != null)
         {
            body = response.body;
            checksum = response.getHeader("x-tc-digest");
            // Only HTTP 200 counts as success; any other code, for example 204, gives success
            // false while statusCode still records 204.
            success = (response.responseCode == HttpURLConnection.HTTP_OK);
            statusCode = response.responseCode;
         }
         else {
            // On a failed post body stays null, checksum stays "" and statusCode stays 0.
            success = false;
         }

         traceExit();
      }

      /**
       * Implemented in native code, which receives this object and can read its fields, including
       * the callback value passed to webRequestAsync.
       */
      @Override
      public native void doCallback();

      /**
       * Written by run on the worker thread and read by doCallback on the polling thread once the
       * future is done.
       */
      private int statusCode;
      private boolean success;
      private byte[] body;
      private String checksum;
      private final long callback;
      private final String url;
      private final String request;
      /**
       * Carried unchanged from webRequestAsync to the callback.
       */
      private int requestId;
   }

   /**
    * Downloads a_url to a_targetPath on a worker thread and reports only a success flag.
    */
   private static class DownloaderRequest implements RunnableCallback
   {
      DownloaderRequest (String a_url, String a_targetPath, long a_callback)
      {
         url = a_url;
         callback = a_callback;
         targetPath = a_targetPath;
      }

      @Override public void run()
      {
         traceEntry();
         // Blocks this worker thread until HttpUtils.FileDownloader finishes or fails.
         success = downloadUrl(url, targetPath);
         traceExit();
      }

      @Override public native void doCallback();

      private boolean success;
      private final String url;
      private final String targetPath;
      private final long callback;
   }

   /**
    * Wake locks are reference-counted by default, so each call needs its own releaseWakeLock;
    * initialize must have created the lock.
    */
   public static void acquireWakeLock() {
      wakeLock.acquire();
   }

   /**
    * Reuses the pending editor until commitPreferences clears it; preferences must already be
    * loaded, by initialize or by the notification methods.
    */
   private static SharedPreferences.Editor getPreferencesEditor()
   {
      if (preferencesEditor == null) {
         preferencesEditor = preferences.edit();
      }
      return preferencesEditor;
   }

   private static DeviceConfig getDeviceInfoProvider()
   {
      return deviceInfo;
   }

   /**
    * cancel(true) also interrupts the worker thread; the future then counts as done, so
    * runCompletedCallbacks still calls doCallback with success as it stood.
    */
   public static void cancelAsyncDownload (Future<?> a_handle)
   {
      a_handle.cancel(true);
   }

   /**
    * Same as cancelAsyncDownload, applied to a WebRequest future.
    */
   public static void cancelAsyncWebRequest(Future<?> a_handle)
   {
      a_handle.cancel(true);
   }

   /**
    * Takes its own Context and loads preferences itself, so it also works before initialize has
    * run; it cancels the scheduled alarms, then every shown notification of the app.
    */
   public static void clearNotifications(Context a_context)
   {
      final Context context = a_context;

      if (preferences == null) {
         preferences = PreferenceManager.getDefaultSharedPreferences(context);
      }
      // PendingIntent lookup compares component and action but not extras, so this bare intent
      // matches the alarms set by scheduleLocalNotification.
      Intent intent = new Intent(context, NotificationAlarmReceiver.class);
      int lastIdInt = 0;
      try {
         // When nothing has been scheduled, the preference is "", parsing fails, and no alarm is
         // cancelled; shown notifications still are.
         lastIdInt = Integer.parseInt(getStringPreference("lastNotificationId"));
      } catch (Exception ignored) {
      }
      AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // Cancels request codes 0 up to one below the stored count; for example a stored "3" cancels
      // codes 0, 1 and 2.
      for (int i = 0; i < lastIdInt; ++i) {
         try {
            // FLAG_UPDATE_CURRENT returns the existing PendingIntent for that code or makes one;
            // cancelling one with no alarm set has no effect.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            manager.cancel(pendingIntent);
         } catch (Exception ignored) {
         }
      }

      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) {
         nm.cancelAll();
      }
   }

   /**
    * Uses the stored activity as the Context and does nothing before initialize.
    */
   public static void clearNotifications()
   {
      Activity current = activity;
      if (current != null) {
         clearNotifications(current);
      }
   }

   /**
    * Only a receiver registered for this action string reacts to the broadcast.
    */
   public static void closeWebView()
   {
      Intent intent = new Intent("com.quaratra.webview.hide");
      activity.sendBroadcast(intent);
   }

   /**
    * commit writes synchronously; dropping the editor makes the next set*Preference start a new
    * one, and with nothing pending the call does nothing.
    */
   public static void commitPreferences()
   {
      if (preferencesEditor != null) {
         preferencesEditor.commit();
         preferencesEditor = null;
      }
   }

   /**
    * Confirms through the static robotmedia controller with the stored activity as Context.
    */
   public static void confirmPurchaseToGoogle (String a_transactionId)
   {
      net.robotmedia.billing.BillingController.confirmNotifications(activity, a_transactionId);
   }

   /**
    * Delegates to restorePurchases on the controller, which exists only after
    * initializeGoogleBilling.
    */
   public static void consumeAllPurchased ()
   {
      googleBillingController.restorePurchases();
   }

   public static void consumeTransaction (String a_transactionId)
   {
      googleBillingController.consumePurchase(a_transactionId);
   }

   /**
    * Returns true only when this call creates the .nomedia file; for example on a second call with
    * the same path the file already exists and the result is false even though the directory is
    * fine. The mkdirs result is only logged.
    */
   public static boolean createCacheDir(String a_outputDirPath)
   {
      File outDir = new File(a_outputDirPath);
      if (outDir.exists() == false) {
         boolean created = outDir.mkdirs();
         Log.i("PlatformUtils", "created storage cache dir: " + created + " " + outDir.exists());
      } else {
         Log.i("PlatformUtils", "storage cache dir exists");
      }
      // a .nomedia file keeps media scanners out of the cache directory
      File noMedia = new File(a_outputDirPath + "/.nomedia");
      if (!noMedia.exists()) {
         try {
            return noMedia.createNewFile();
         } catch (IOException e) {
            logException(e);
         }
      }
      return false;
   }

   /**
    * The URL goes in the "url" extra; only a receiver registered for the action reacts.
    */
   public static void displayWebView(String a_url)
   {
      Intent intent = new Intent("com.quaratra.webview.show");
      intent.putExtra("url", a_url);
      activity.sendBroadcast(intent);
   }

   /**
    * Blocks the calling thread and returns the download result directly; DownloaderRequest calls
    * it on a worker thread.
    */
   public static boolean downloadUrl(String a_url, String a_destinationPath)
   {
      return HttpUtils.FileDownloader.download(a_url, a_destinationPath);
   }

   /**
    * Returns the handle for cancelAsyncDownload; the outcome arrives later through
    * processAsyncResults, which must be polled.
    */
   public static Future<?> downloadUrlAsync(String a_url, String a_filePath, long a_callbackPtr)
   {
      return callbackScheduler.submitTask(new DownloaderRequest(a_url, a_filePath, a_callbackPtr));
   }

   // returns true if a system font named baseName (with or without ".ttf") exists on the device
   public static boolean fontExists(String baseName)
   {
      boolean onDevice;
      // The font list is read once and cached for all later calls.
      if(systemFontNames == null) {
         FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
               return name.endsWith(".ttf");
            }
         };

         File[] files = (new File("/system/fonts/")).listFiles(filter);
         systemFontNames = new ArrayList<String>();
         for (File file : files) {
            String shortName = file.getName();
            // Stores the name without its extension; for example "Sample.ttf" is stored as
            // "Sample".
            systemFontNames.add(shortName.subSequence(0, shortName.lastIndexOf(".ttf")).toString());
         }
      }

      // Names are tried first as given, then with the extension cut off; for "Sample.ttf" the
      // first lookup fails, ttfIdx is 6, and "Sample" is found. String.subSequence returns a
      // String, so contains compares with String.equals.
      int ttfIdx = baseName.lastIndexOf(".ttf");
      onDevice = systemFontNames.contains(baseName);
      if (!onDevice && ttfIdx >= 0) {
         onDevice = systemFontNames.contains(baseName.subSequence(0, ttfIdx));
      }
      return onDevice;
   }

   public static Activity getActivity()
   {
      return activity;
   }

   /**
    * A missing key reads as false.
    */
   public static boolean getBooleanPreference(String a_name)
   {
      return preferences.getBoolean(a_name, false);
   }

   public static String getBundleDir()
   {
      return bundleDir;   // source dir of application package
   }

   /**
    * Returns one row per contact that has a phone number, laid out as id, display name, then each
    * number; an empty 0 by 0 array comes back when there are no such contacts or the read fails.
    */
   public static String[][] getContacts()
   {
      String[][] contactArray = null;

      Cursor peopleCursor = null;
      Cursor phoneCursor = null;
      try {
         ContentResolver cr = activity.getContentResolver();
         String projection[] = new String[4]; projection[0] = ContactsContract.Contacts._ID;
         projection[1] = ContactsContract.Contacts.DISPLAY_NAME;
         projection[2] = ContactsContract.Contacts.HAS_PHONE_NUMBER;
         projection[3] = ContactsContract.Contacts.PHOTO_ID;

         // The selection limits the query to contacts marked as having a phone number.
         peopleCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1", null, null);
         if (peopleCursor != null && peopleCursor.getCount() > 0)
         {
            // Sized to the number of contacts, so a contact whose phone query comes back empty
            // leaves its entry null.
            contactArray = new String[peopleCursor.getCount()][];
            int i = 0;
            while (peopleCursor.moveToNext())
            {
               String contactId = peopleCursor.getString(peopleCursor.getColumnIndex(ContactsContract.Contacts._ID));
               String name = peopleCursor.getString(peopleCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

               // A separate phone query per contact, matched on the numeric _ID read above.
               phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                      null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                                      null, null);
               if (phoneCursor != null && phoneCursor.getCount() > 0)
               {
                  // Two slots for id and name plus one per number; a contact with 2 numbers gives
                  // a row of length 4: id, name, number, number.
                  String[] oneContact = new String[phoneCursor.getCount()+2];
                  int k = 0;
                  oneContact[k++] = contactId;
                  if (name != null) {
                     oneContact[k++] = name;
                  } else {
                     // A null display name is stored as "" so index 1 always holds a string.
                     oneContact[k++] = "";
                  }
                  while (phoneCursor.moveToNext())
                  {
                     String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                     oneContact[k++] = phoneNumber;
                  }
                  contactArray[i++] = oneContact;
               }
               // Closing inside the loop keeps one phone cursor open at a time; the finally block
               // closes the one left open if an exception breaks the loop.
               if (phoneCursor != null) {
                  phoneCursor.close();
                  phoneCursor = null;
               }
            }
         }
      } catch (Exception e) {
         // Any exception ends the read; rows filled before it are still returned.
         Log.e("PlatformUtils", "Exception trying to read Contacts. " + e);
      } finally {
         if (phoneCursor != null) {
            phoneCursor.close();
         }
         if (peopleCursor != null) {
            peopleCursor.close();
         }
      }

      // Callers never receive null.
      if (contactArray == null) {
         contactArray = new String[0][0];
      }
      return contactArray;
   }

   public static String getCurrentLocale()
   {
      return getDeviceInfoProvider().getLocale();
   }

   /**
    * Each field is put in its own try, so one failing getter drops only its key; the failures are
    * joined by appendException and stored under "error".
    */
   public static String getDeviceInfo()
   {
      final DeviceConfig config = getDeviceInfoProvider();
      JSONObject result = new JSONObject();
      StringBuilder errors = new StringBuilder();
      try { result.put("api_version", config.getApiVersion()); } catch (Exception e) { appendException(errors, e); }
      try { result.put("locale", config.getLocale()); } catch (Exception e) { appendException(errors, e); }
      try { result.put("language", config.getLanguage2()); } catch (Exception e) { appendException(errors, e); }
      try { result.put("os_version", config.getSdkVersion()); } catch (Exception e) { appendException(errors, e); }
      try { result.put("network_info", config.getConnectionType()); } catch (Exception e) { appendException(errors, e); }
      try { result.put("network_link_Mbps", config.getWifiLinkSpeed()); } catch (Exception e) { appendException(errors, e); }
      try { result.put("device_id", config.getIdentifier()); } catch (Exception e) { appendException(errors, e); }
      try { result.put("device_model", config.getDevice()); } catch (Exception e) { appendException(errors, e); }
      try { result.put("device_model_name", config.getModel()); } catch (Exception e) { appendException(errors, e); }
      try { result.put("device_manufacturer", config.getManufacturer()); } catch (Exception e) { appendException(errors, e); }
      try { result.put("run_number", config.getRunNumberAll()); } catch (Exception e) { appendException(errors, e); }
      try { result.put("run_number_this_version", config.getRunNumber()); } catch (Exception e) { appendException(errors, e); }
      try { result.put("timezone_gmt_offset", config.getTimezoneOffsetSeconds()); } catch (Exception e) { appendException(errors, e); }
      try { result.put("appid", config.getAppId()); } catch (Exception e) { appendException(errors, e); }
      try { result.put("software_version", config.getAppVersion()); } catch (Exception e) { appendException(errors, e); }
      try { result.put("os_type", config.getPlatformName()); } catch (Exception e) { appendException(errors, e); }
      try { result.put("identifier_type", config.getIdentifierType()); } catch (Exception e) { appendException(errors, e); }
      // getMemoryClass gives the app's heap limit in megabytes.
      try { result.put("memory_cap", ((ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass()); } catch (Exception e) { appendException(errors, e); }
      try
      {
         // A missing "isCoppaEnabled" preference reads as false, so by default the identifiers
         // object, with the referrer added, is included.
         if (!getBooleanPreference("isCoppaEnabled"))
         {
            JSONObject identifiers = config.getIdentifiers();
            identifiers.put("referrer_str", GoogleMarketReferrerReceiver.getReferrer(preferences));
            result.put("android_identifiers", identifiers);
         }
      }
      catch (Exception e)
      {
         appendException(errors, e);
      }


      // The "error" key is present only when at least one field failed.
      if (errors.length() > 0)
      {
         try { result.put("error", errors.toString()); } catch (JSONException ignored) { logException(ignored); }
      }

      return result.toString();
   }

   public static BillingController getGoogleBillingController()
   {
      return googleBillingController;
   }

   /**
    * Reverses the list from getTransactions and scans at most a_max entries, keeping only
    * PURCHASED ones, so fewer than a_max may come back; for example with a_max 3 and the first
    * three being PURCHASED, CANCELLED, PURCHASED, the result has two entries.
    */
   public static String getLastTransactions (int a_max)
   {
      List<net.robotmedia.billing.model.Transaction> transactions = net.robotmedia.billing.BillingController.getTransactions(activity);
      Collections.reverse(transactions);
      JSONArray jsonTransactions = new JSONArray();
      for (int i = 0; i < transactions.size() && i < a_max; ++i)
      {
         net.robotmedia.billing.model.Transaction transaction = transactions.get(i);
         if (transaction.purchaseState == net.robotmedia.billing.model.Transaction.PurchaseState.PURCHASED)
         {
            JSONObject object = transaction.toJson();
            jsonTransactions.put(object);
         }
      }
      return jsonTransactions.toString();
   }

   public static File getPermanentDirFile()
   {
      return permanentDir;
   }

   /**
    * Takes the smaller of the two axis densities and rounds it; for example xdpi 320.5 and ydpi
    * 319.8 give 320.
    */
   public static int getScreenDpi()
   {
      DisplayMetrics dm = new DisplayMetrics();
      windowManager.getDefaultDisplay().getMetrics(dm);
      return Math.round(Math.min(dm.xdpi, dm.ydpi));
   }

   public static String getSoftwareVersion() {
      return getDeviceInfoProvider().getAppVersion();
   }

   /**
    * Returns null unless external storage is mounted; otherwise the cache directory set in
    * initialize.
    */
   public static String getStorageDir()
   {
      final String result;
      String state = Environment.getExternalStorageState();
      if (!state.equals(Environment.MEDIA_MOUNTED)) {
         Log.w("PlatformUtils", "primary \"external\" storage device state: " + state);
         result = null;
      } else {
         result = cacheDir.getAbsolutePath();
      }

      return result;
   }

   /**
    * A missing key reads as "", which callers that parse numbers must handle.
    */
   public static String getStringPreference(String a_name)
   {
      return preferences.getString(a_name, "");
   }

   /**
    * Wall-clock milliseconds since the Unix epoch.
    */
   public static long getSystemTime()
   {
      return System.currentTimeMillis();
   }

   /**
    * Returns the contact photo re-encoded as PNG, or an empty array when the id is not numeric,
    * the contact has no photo, or decoding fails.
    */
   public static byte[] getThumbDataForContact(String a_contactId)
   {
      byte[] result = new byte[0];
      try {
         long contactLongId = Long.parseLong(a_contactId);
         Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactLongId);
         InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(), uri);

         if (is != null) {
            ByteArrayOutputStream dataBuffer = null;
            try {
               Bitmap bitmap = BitmapFactory.decodeStream(is);

               if (bitmap != null) {
                  dataBuffer = new ByteArrayOutputStream(5000);
                  // PNG is lossless, so the quality value 100 has no effect; the 5000-byte initial
                  // buffer grows as needed.
                  bitmap.compress(Bitmap.CompressFormat.PNG, 100, dataBuffer);
               }
            } catch (Exception e) {
               Log.e("PlatformUtils", "Exception while trying to compress photo " + a_contactId + " " + e);
            } finally {
               try {
                  if (dataBuffer != null) {
                     // The bytes are taken in finally so the photo stream is closed on every path
                     // through the try.
                     result = dataBuffer.toByteArray();
                     dataBuffer.close();
                  }
                  is.close();
               } catch (Exception e) {
                  Log.e("PlatformUtils", "Exception while trying to create input stream for" + a_contactId + " " + e);
               }
            }
         }
      } catch (Exception e) {
         Log.e("PlatformUtils", "Exception while trying to create input stream for" + a_contactId + " " + e);
      }
      return result;
   }

   public static Griffin getTstoreObserver()
   {
      return tstoreObserver;
   }

   /**
    * runOnUiThread runs the finish at once when already on the UI thread and posts it otherwise.
    */
   public synchronized static void handleBackKey()
   {
      activity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            activity.finish();
         }
      });
   }

   /**
    * Opening the options menu must happen on the UI thread.
    */
   public static void handleMenuKey()
   {
      activity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            activity.openOptionsMenu();
         }
      });
   }

   public static boolean hasAmazonBilling()
   {
      return deviceInfo.isAmazonDevice();
   }

   public static boolean hasGoogleBilling()
   {
      return deviceInfo.isGoogleDevice();
   }

   /**
    * Asks the PackageManager whether the device declares the telephony feature.
    */
   public static boolean hasTelephony() {
      return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
   }

   public static void initializeTstore (String a_apid, Context a_context)
   {
   }

   /**
    * Order matters: preferences and device config come first because the run counters and
    * notification id are read from them, and the scheduler and billing are set up only after the
    * storage and package checks succeed. Returns false after finishing the activity when no
    * external cache dir exists.
    */
   public static boolean initialize (Activity a_activity, String a_name, int a_prefsId, String a_saveId, String a_autolaunch, String a_apid, String a_currencyId, String a_locationDir, String a_cachedir)
   {
      // With readAgain false, the XML defaults are applied only on the first run and never
      // overwrite stored values.
      PreferenceManager.setDefaultValues(a_activity, a_prefsId, false);
      preferences = PreferenceManager.getDefaultSharedPreferences(a_activity);
      deviceInfo = new DeviceConfig(a_activity, a_name);
      // Writes the run counters one higher than DeviceConfig reports; for example with app version
      // "1.2" and a per-version count of 4, key "runnumber-1.2" becomes 5.
      preferences.edit().putInt("runnumber-all", deviceInfo.getRunNumberAll() + 1).putInt("runnumber-" + deviceInfo.getAppVersion(), deviceInfo.getRunNumber() + 1).commit();
      // Request codes go on from the count that the last run stored, so its alarms stay apart.
      try { notificationRequestId = Integer.parseInt(getStringPreference("lastNotificationId")); } catch (NumberFormatException ignored) { }
      windowManager = (WindowManager) a_activity.getSystemService(Context.WINDOW_SERVICE);
      activity = a_activity;
      powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
      // A screen-dim lock keeps the screen on but allows it to dim while held.
      wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "griffinWakeLock");

      String packageName = a_activity.getPackageName();
      PackageManager packageManager = a_activity.getPackageManager();

      // Both calls can return null when external storage is unavailable; only the cache dir is
      // checked below.
      cacheDir = a_activity.getApplicationContext().getExternalCacheDir();
      permanentDir = a_activity.getApplicationContext().getExternalFilesDir(null);

      Log.i("PlatformUtils", "storage dir: " + cacheDir);

      // After a false return bundleDir, callbackScheduler and billing stay unset, so the async and
      // billing methods cannot be used.
      if(cacheDir == null) {
         if(Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING)) {
            Toast.makeText(activity, "Your external storage is not ready yet.  Please try again later.", Toast.LENGTH_LONG).show();
         }else {
            Toast.makeText(activity, "This game needs external storage!", Toast.LENGTH_LONG).show();
         }
         activity.finish();
         return false;
      }

      String cacheDirPath = cacheDir.getAbsolutePath();

      // The result is not checked; a false return means only that .nomedia was not newly created.
      createCacheDir(cacheDirPath);

      try {
         PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
         debuggable = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
         if (debuggable) {
            Toast.makeText(a_activity, "debuggable - not for release", Toast.LENGTH_SHORT).show();
         }
         ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
         bundleDir = applicationInfo.sourceDir;
      } catch (PackageManager.NameNotFoundException e) {
         PlatformUtils.logException(e);
         // Failing to find this app's own package info is treated as fatal and rethrown unchecked.
         throw new RuntimeException("Unable to locate package dir...", e);
      }

      // Each successful initialize makes a new scheduler; downloadUrlAsync, webRequestAsync,
      // sendSMS and processAsyncResults depend on it.
      callbackScheduler = new CallbackScheduler();

      if (isGoogleBuild())
      {
         initializeGoogleBilling(activity);
      }

      return true;
   }

   /**
    * The same observer object serves the controller listener here and the static robotmedia
    * registration in onIAB3Unavailable, which lets shutdown remove it from both.
    */
   public static void initializeGoogleBilling(Activity activity) {
      billingObserver = new BillingCallback(activity);
      googleBillingController = new BillingController(activity);
      googleBillingController.addListener(billingObserver);

      Log.i("xxxxx", "GoogleBillingController initialized");
   }

   /**
    * matches() needs the whole package name to fit a_regex; for example "com\\.example\\..*"
    * matches "com.example.app" but "example" alone matches nothing. An invalid pattern throws
    * PatternSyntaxException.
    */
   public static boolean isInstalled(String a_regex)
   {
      boolean result = false;

      final PackageManager packageManager = activity.getPackageManager();

      final List<ApplicationInfo> packageList = packageManager.getInstalledApplications(0);
      final Pattern pattern = Pattern.compile(a_regex);

      for (ApplicationInfo appInfo : packageList)
      {
         Matcher matcher = pattern.matcher(appInfo.packageName);
         if (matcher.matches())
         {
            result = true;
            break;
         }
      }

      return result;
   }

   public static boolean isKindleFire()
   {
      return deviceInfo.getStoreType() == DeviceConfig.StoreType.AMAZON_KINDLE;
   }

   /**
    * Ascent is negative, so descent minus ascent is the full line height; for example ascent -12
    * and descent 4 give 16.
    */
   public static int lineHeightForFont (String a_fontName, int a_fontSize, int a_sizingStyle)
   {
      final Paint paint = Cocos2dxBitmap.newPaint(a_fontName, a_fontSize, a_sizingStyle);
      Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
      return (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
   }

   /**
    * Cocos2dxBitmap builds the paint for the font and splits the text into lines that fit
    * boundWidth pixels.
    */
   public static String[] linesFromText (String text, String fontName, int fontSize, int boundWidth, int sizingStyle)
   {
      final Paint paint = Cocos2dxBitmap.newPaint(fontName, fontSize, sizingStyle);
      return Cocos2dxBitmap.splitString(text, 0, boundWidth, paint);
   }

   public static void loadAmazonProducts(String a_sku)
   {
      final Set<String> entitlements = new HashSet<String>();
      try
      {
         // a_sku must be a JSON array of strings; malformed input prints the stack trace and the
         // method returns.
         final JSONArray entitlementsArray = new JSONArray(a_sku);
         for (int i = 0; i < entitlementsArray.length(); ++i)
         {
            entitlements.add(entitlementsArray.getString(i));
         }
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
   }

   /**
    * a_productIds must be an ArrayList of String; any other type throws ClassCastException at the
    * cast.
    */
   public static void loadProductDetails(Object a_productIds)
   {
      Log.i("PlatformUtils", "Get all product details");
      googleBillingController.querySkuDetails((ArrayList<String>)a_productIds);
   }

   /**
    * Same output as logException(ex, msg) without the message line.
    */
   public static String logException(Exception ex)
   {
      return logException(ex, null);
   }

   /**
    * Forwards the activity result so the billing controller can complete a purchase flow; ignored
    * when billing was not set up.
    */
   public static void onActivityResult (int requestCode, int resultCode, Intent data)
   {
      if (googleBillingController != null)
      {
         googleBillingController.handleActivityResult(requestCode, resultCode, data);
      }
   }

   public static void onGotProductDetailsCallback(String a_productsArrayInfo)
   {
      onGotProductDetails(a_productsArrayInfo);
   }

   /**
    * Falls back to the static robotmedia controller: it registers the shared observer, then starts
    * the support check with the application context.
    */
   public static void onIAB3Unavailable()
   {
      Log.i("xxxxx", "Huh? No IAB3");
      net.robotmedia.billing.BillingController.registerObserver(billingObserver);
      net.robotmedia.billing.BillingController.checkBillingSupported(activity.getApplicationContext());
   }

   /**
    * The product info string travels in the "productInfo" extra to receivers of this action.
    */
   public static void onProductsLoadedCallback(String a_productsArrayInfo)
   {
      Intent intent = new Intent("com.quaratra.product.response");
      intent.putExtra("productInfo", a_productsArrayInfo);
      activity.sendBroadcast(intent);
   }

   /**
    * The purchase info string travels in the "purchaseInfo" extra to receivers of this action.
    */
   public static void onPurchaseCompleteCallback(String a_purchaseInfo)
   {
      Intent intent = new Intent("com.quaratra.purchase.response");
      intent.putExtra("purchaseInfo", a_purchaseInfo);
      activity.sendBroadcast(intent);
   }

   public static void openSettings()
   {
      Intent intent = new Intent("com.quaratra.griffin.open_settings");
      activity.sendBroadcast(intent);
   }

   /**
    * Must be polled regularly for async results to arrive; every callback runs on the calling
    * thread. Needs a scheduler, so it fails before initialize and after shutdown.
    */
   public static void processAsyncResults()
   {
      callbackScheduler.runCompletedCallbacks();
   }

   public static String queryLocalizedItemPrice(String a_id)
   {
      Log.i("PlatformUtils", "queryLocalizedItemPrice: " + a_id);
      return googleBillingController.getPrice(a_id);
   }

   /**
    * Any URI scheme is handed to ACTION_VIEW; startActivity throws ActivityNotFoundException when
    * no app handles it.
    */
   public static void redirectToURL(String a_url)
   {
      Uri uri = Uri.parse(a_url);
      final Intent redirectURL = new Intent(Intent.ACTION_VIEW, uri);
      activity.startActivity(redirectURL);
   }

   /**
    * Starts C2DM registration with the stored activity and a fixed sender account.
    */
   public static void registerForPush()
   {
      com.google.android.c2dm.C2DMessaging.register(activity, "push-sender@mail.example");
   }

   /**
    * Releasing a lock that is not held throws a RuntimeException, hence the isHeld check.
    */
   public static void releaseWakeLock() {
      if (wakeLock.isHeld()) {
         wakeLock.release();
      }
   }

   public static void replaceSaveGameId(String a_transactionId)
   {
      PlatformUtils.setStringPreference("identifier", a_transactionId);
      PlatformUtils.commitPreferences();
   }

   public static void requestAmazonPurchase (String a_id)
   {
      Log.i("PlatformUtils", "requestAmazonPurchase: " + a_id);
   }

   /**
    * The SKU is lowercased before purchase, so "Gem_Pack" is requested as "gem_pack".
    */
   public static void requestGooglePurchase(String a_sku)
   {
      Log.i("PlatformUtils", "requestGooglePurchase: " + a_sku);
      googleBillingController.purchase(a_sku.toLowerCase());
   }

   public static void requestTstorePurchase (String a_id)
   {
      net.robotmedia.billing.model.Transaction transaction = new net.robotmedia.billing.model.Transaction();
      transaction.productId = a_id;
      transaction.orderId = UUID.randomUUID().toString();
      transaction.purchaseState = net.robotmedia.billing.model.Transaction.PurchaseState.CANCELLED;
      Log.i("PlatformUtils", "requestTstorePurchase. sku: " + a_id + " tid: " + transaction.orderId);
   }

   /**
    * The delay is cut to whole seconds, so 90.7 waits 90 seconds; each alarm gets the current
    * request code, which is then incremented and stored so clearNotifications can cancel codes 0
    * up to the count minus one.
    */
   public static void scheduleLocalNotification(String message, double timeoutSeconds, String identifier)
   {
      Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.SECOND, (int) timeoutSeconds);

      Intent localNotificationIntent = new Intent(activity, NotificationAlarmReceiver.class);
      localNotificationIntent.putExtra("message", message);
      localNotificationIntent.putExtra("label", identifier);
      localNotificationIntent.putExtra("title", identifier);
      localNotificationIntent.putExtra("activity", activity.getClass().getCanonicalName());
      // getIdentifier returns 0 when no drawable named "icon" exists in the package.
      localNotificationIntent.putExtra("iconid", activity.getResources().getIdentifier("icon", "drawable", activity.getApplication().getPackageName()));
      // A fresh request code per call keeps each alarm separate instead of FLAG_UPDATE_CURRENT
      // replacing the previous one.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationRequestId, localNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
      long when = calendar.getTimeInMillis();
      // RTC_WAKEUP fires at wall-clock time and wakes the device if it sleeps.
      alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
      ++PlatformUtils.notificationRequestId;
      // Stored as a string because initialize and clearNotifications read it back with
      // getStringPreference and parse it.
      setStringPreference("lastNotificationId", Integer.toString(notificationRequestId));
   }

   /**
    * Opens a chooser for a mailto intent; an HTML body is turned into styled text by
    * Html.fromHtml. A NullPointerException, such as before initialize, makes the call do nothing.
    */
   public static void sendEmail(String a_recipient, String a_subject, String a_body, boolean a_textIsHTML)
   {
      try {
         final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + a_recipient));
         intent.putExtra(Intent.EXTRA_SUBJECT, a_subject);
         if (a_textIsHTML) {
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(a_body));
         } else {
            intent.putExtra(Intent.EXTRA_TEXT, a_body);
         }
         activity.startActivity(Intent.createChooser(intent, "Send mail..."));
      } catch (NullPointerException ignored) {
      }
   }

   /**
    * Opens the SMS composer from a worker thread and returns the future; the callback reports
    * through processAsyncResults.
    */
   public static Future<?> sendSMS(String a_contactNumber, String a_smsBody, final long a_callback)
   {
      final Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.putExtra( "address", a_contactNumber);
      intent.putExtra( "sms_body", a_smsBody);
      intent.setData(Uri.parse("smsto:" + a_contactNumber));

      RunnableCallback callback = new RunnableCallback() {
         @Override
         public void run() {
            activity.startActivity(intent);
         }

         @Override
         public void doCallback() {
            // Reports success as true whenever the future is done, without checking whether run
            // threw.
            doNativeActionWithParameter(a_callback, true);
         }
      };
      return callbackScheduler.submitTask(callback);
   }

   /**
    * Commits at once, so the value is on disk before the method returns.
    */
   public static void setBooleanPreference(String a_name, boolean a_value)
   {
      getPreferencesEditor().putBoolean(a_name, a_value);
      PlatformUtils.commitPreferences();
   }

   /**
    * Commits at once through the shared editor.
    */
   public static void setStringPreference(String a_name, String a_value)
   {
      getPreferencesEditor().putString(a_name, a_value);
      commitPreferences();
   }

   public static void showChartBoostAd(String a_view)
   {
      activity.runOnUiThread(new Runnable()  {
         @Override
         public void run() {
         }
      });
   }

   public static void showFlurryAd(String a_view)
   {
      activity.runOnUiThread(new Runnable()  {
         @Override
         public void run() {
         }
      });
   }

   /**
    * Takes its own Context and loads preferences itself so it works outside the activity; returns
    * -1 when "disable_notifications" is true, else the counter after the increment, one more than
    * the id just used.
    */
   public static int showNotification(Context a_context, String a_message, String a_notificationTicker, String a_notificationTitle, int a_iconId, Class<? extends Activity> activityToLaunch)
   {
      final Context context = a_context;
      if (preferences == null) {
         preferences = PreferenceManager.getDefaultSharedPreferences(context);
      }

      if (getBooleanPreference("disable_notifications")) {
         return -1;
      }

      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      long now = System.currentTimeMillis();
      Intent intent = new Intent(context, activityToLaunch);
      // SINGLE_TOP with CLEAR_TOP brings an existing instance of the target activity to the front
      // instead of starting a new one.
      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Request code 0 with an intent that matches across calls makes all these notifications
      // share one PendingIntent.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

      Notification notification = new Notification.Builder(context).setContentIntent(pendingIntent).setContentTitle(a_notificationTitle)
         .setContentText(a_message).setTicker(a_notificationTicker).setSmallIcon(a_iconId).build();
      // A new id per notification makes them stack rather than replace each other.
      notificationManager.notify(notificationCount++, notification);
      return notificationCount;
   }

   public static void showOffers(int a_smartOnly, boolean a_enableCredits)
   {
   }

   public static void showTapJoyFeaturedAppOffer()
   {
   }

   /**
    * When a_tpParams is non-empty it is URL-encoded and appended as "&tp_params=", so a_url should
    * already carry a query; for example "a=b c" is added as "a%3Db+c".
    */
   public static void showTrialPayOfferWall(String a_header, String a_url, String a_tpParams)
   {
      Intent intent = new Intent("com.quaratra.trialpay.webview.show");
      if (!a_tpParams.isEmpty()) {
         String urlAdditions = "&tp_params=";
         urlAdditions += URLEncoder.encode(a_tpParams);
         a_url += urlAdditions;
      }
      intent.putExtra("url", a_url);
      intent.putExtra("header", a_header);
      activity.sendBroadcast(intent);
   }

   /**
    * Joins error texts with ";" between them; logException output usually ends in a newline, so
    * the ";" goes in before that newline, giving "first...;\nsecond", and otherwise ";\n" is
    * appended. The first error gets no separator.
    */
   private static void appendException (StringBuilder a_errorStream, Exception ex)
   {
      final int strLen = a_errorStream.length();
      if (strLen > 0)
      {
         if (a_errorStream.charAt(strLen - 1) == '\n') {
            a_errorStream.insert(strLen - 1, ';');
         } else {
            a_errorStream.append(";\n");
         }
      }
      a_errorStream.append(PlatformUtils.logException(ex));
   }

   /**
    * Drops the scheduler, so the async methods and processAsyncResults fail until initialize runs
    * again; billing is detached from both the listener and the static observer.
    */
   public static void shutdown()
   {
      if (callbackScheduler != null) {
         callbackScheduler.shutdown();
         callbackScheduler = null;
      }
      if (googleBillingController != null)
      {
         Log.w("PlatformUtils", "Cleaning up IAB");
         net.robotmedia.billing.BillingController.unregisterObserver(billingObserver);
         googleBillingController.removeListener(billingObserver);
         googleBillingController.disconnect();
      }
   }

   /**
    * Reads until read returns -1, in chunks of up to 64 KiB; a read of 0 bytes just loops, and the
    * stream is left open for the caller.
    */
   public static byte[] streamToArray (InputStream a_stream)
           throws IOException
   {
      final int maxBufferSize = 0x10000;
      byte[] buffer = new byte [maxBufferSize];
      ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();
      do
      {
         int bytesRead = a_stream.read(buffer, 0, buffer.length);
         if (bytesRead > 0) {
            writeBuffer.write(buffer, 0, bytesRead);
         }

         if (bytesRead < 0) {
            break;
         }
      }
      while (true);
      return writeBuffer.toByteArray();
   }

   /**
    * The level strings are padded to five characters so trace lines align; all three wrappers call
    * logTrace directly, which keeps the caller's stack depth fixed.
    */
   public static void trace(Object... a_values) {
      logTrace("     ", a_values);
   }

   public static void traceEntry(Object... a_values) {
      logTrace("entry", a_values);
   }

   public static void traceExit(Object... a_values) {
      logTrace("exit ", a_values);
   }

   public static void vibrate() {
      Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
      // Vibrate for 1500 milliseconds
      v.vibrate(1500);
   }

   /**
    * Only PlatformException is caught and logged, giving null; other exceptions reach the caller.
    */
   public static HttpUtils.HttpResponse webRequest(String a_url, String a_data)
   {
      HttpUtils.HttpResponse response = null;
      try {
         response = HttpUtils.ServerPost.post(a_url, a_data);
      } catch (PlatformException e) {
         logException(e, "webRequest failed");
      }
      return response;
   }

   /**
    * Returns the handle for cancelAsyncWebRequest; requestId is handed back to the native callback
    * unchanged.
    */
   public static Future<?> webRequestAsync(String a_url, String a_data, long a_callbackPtr, int a_requestId)
   {
      return callbackScheduler.submitTask(new WebRequest(a_url, a_data, a_callbackPtr, a_requestId));
   }

   /**
    * Runs on the calling thread and returns only the body, dropping status and checksum.
    */
   public static byte[] webRequestSync(String a_url, String a_data)
   {
      traceEntry();
      // A failed post yields a null response, and then null is returned.
      HttpUtils.HttpResponse response = webRequest(a_url, a_data);
      byte[] bytes = response != null ? response.body : null;
      traceExit();
      return bytes;
   }

   /**
    * Implemented in the engine's native library and bound through JNI; calling them before that
    * library is loaded throws UnsatisfiedLinkError.
    */
   public static native boolean isGoogleBuild();
   public static native boolean isAmazonBuild();
   public static native boolean isTstoreBuild();
   public static native void onGotProductDetails (String a_product);
   public static native void onLocaleChanged();
   public static native void onLowMemory();
   public static native void onNewUri(String a_data);
   public static native void onProductsLoaded(String a_productsInfo);
   public static native void onPurchaseComplete(String a_purchaseInfo);
   public static native void setLaunchUri (String a_uri);
   /**
    * Used by the sendSMS callback to report to the native side.
    */
   private static native void doNativeActionWithParameter(long parameterAddress, boolean actionSuccessful);

   /**
    * Builds the optional message, the exception, each nested cause in order, then the full stack
    * trace, logs it at error level and returns the text so appendException can embed it.
    */
   public static String logException(Exception ex, String msg) {

      StringBuilder error = new StringBuilder();

      if (msg != null) {
         error.append(msg);
         error.append('\n');
      }
      error.append("EXCEPTION SUMMARY:\n");
      error.append(ex);
      error.append('\n');
      Throwable rootCause = ex.getCause();
      while (rootCause != null) {
         error.append("Caused by: ");
         error.append(rootCause);
         error.append('\n');
         rootCause = rootCause.getCause();
      }

      error.append("EXCEPTION DETAIL:\n");
      error.append(Log.getStackTraceString(ex));

      String result = error.toString();

      Log.e("PlatformUtils", result);

      return result;
   }

   /**
    * The first value is printed with toString and later ones with append, so a null after the
    * first shows as "null"; for example values 1 and "a" give "1, a".
    */
   private static void logTrace(String a_level, Object... a_values)
   {
      // frame 4 is the caller of trace/traceEntry/traceExit
      final StackTraceElement frame = Thread.currentThread().getStackTrace()[4];

      String caller = frame.getClassName();
      // Keeps only the simple class name plus the method. For example,
      // "com.quaratra.griffin.PlatformUtils$WebRequest" and "run" become
      // "PlatformUtils$WebRequest.run".
      caller = caller.substring(caller.lastIndexOf('.') + 1) +
               "." + frame.getMethodName();

      StringBuilder args = new StringBuilder();
      if (a_values.length > 0) {
         args.append(a_values[0].toString());
         for (int i = 1; i < a_values.length; ++i) {
            args.append(", ");
            args.append(a_values[i]);
         }
      }

      String.format("            TRACE-Dalvik  %s",
              a_level + "  " + caller + "  " + args);
   }

   public static void setAdvertisementsCurrencyMultiplier(float multiplier) { }

   public static void tapJoyActionComplete(String a_view) { }
}
