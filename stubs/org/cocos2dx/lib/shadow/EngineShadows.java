/*
 * Robolectric shadows that stand in for the game's native methods, so none of these calls reaches
 * native code: each shadow passes its method name and arguments to call, which logs them as one
 * line like name(a, b), and the two request callbacks first read the request's private fields by
 * reflection through fields, which turns any failed lookup into an IllegalStateException.
 */
package org.cocos2dx.lib.shadow;

import android.util.Log;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the game engine's native half: Robolectric shadows of the game's native methods,
 * listed in robolectric.properties. Each logs its call and arguments under the tag "Engine", so a
 * test or the start run can read what reached the engine. The build queries answer as a Google
 * Play build.
 */
public class EngineShadows
{
   public static final String TAG = "Engine";

   static void call(String name, Object... args)
   {
      StringBuilder line = new StringBuilder(name).append('(');
      for (int i = 0; i < args.length; ++i)
      {
         line.append(i > 0 ? ", " : "").append(args[i]);
      }
      Log.i(TAG, line.append(')').toString());
   }

   /** The named fields of a request object, as "name=value" pairs; byte arrays as text. */
   static Object[] fields(Object request, String... names)
   {
      Object[] values = new Object[names.length];
      try
      {
         for (int i = 0; i < names.length; ++i)
         {
            Field field = request.getClass().getDeclaredField(names[i]);
            field.setAccessible(true);
            Object value = field.get(request);
            values[i] = names[i] + "=" + (value instanceof byte[] ? new String((byte[]) value, "UTF-8") : value);
         }
      }
      catch (Exception e)
      {
         throw new IllegalStateException(e);
      }
      return values;
   }

   @Implements(className = "com.quaratra.griffin.PlatformUtils", isInAndroidSdk = false)
   public static class PlatformUtilsShadow
   {
      @Implementation protected static boolean isGoogleBuild() { return true; }
      @Implementation protected static boolean isAmazonBuild() { return false; }
      @Implementation protected static boolean isTstoreBuild() { return false; }
      @Implementation protected static void onGotProductDetails(String a_product) { call("onGotProductDetails", a_product); }
      @Implementation protected static void onLocaleChanged() { call("onLocaleChanged"); }
      @Implementation protected static void onLowMemory() { call("onLowMemory"); }
      @Implementation protected static void onNewUri(String a_data) { call("onNewUri", a_data); }
      @Implementation protected static void onProductsLoaded(String a_productsInfo) { call("onProductsLoaded", a_productsInfo); }
      @Implementation protected static void onPurchaseComplete(String a_purchaseInfo) { call("onPurchaseComplete", a_purchaseInfo); }
      @Implementation protected static void setLaunchUri(String a_uri) { call("setLaunchUri", a_uri); }

      @Implementation
      protected static void doNativeActionWithParameter(long parameterAddress, boolean actionSuccessful)
      {
         call("doNativeActionWithParameter", parameterAddress, actionSuccessful);
      }
   }

   @Implements(className = "com.quaratra.griffin.PlatformUtils$WebRequest", isInAndroidSdk = false)
   public static class WebRequestShadow
   {
      @RealObject private Object request;

      @Implementation
      protected void doCallback()
      {
         call("doCallback", fields(request, "requestId", "success", "statusCode", "checksum", "body"));
      }
   }

   @Implements(className = "com.quaratra.griffin.PlatformUtils$DownloaderRequest", isInAndroidSdk = false)
   public static class DownloaderRequestShadow
   {
      @RealObject private Object request;

      @Implementation
      protected void doCallback()
      {
         call("doCallback", fields(request, "success", "targetPath"));
      }
   }

   @Implements(className = "com.quaratra.griffin.PlatformFacebook", isInAndroidSdk = false)
   public static class PlatformFacebookShadow
   {
      @Implementation
      protected static void handleResponse(int callbackId, String results, boolean result)
      {
         call("handleResponse", callbackId, results, result);
      }

      @Implementation
      protected static void handleDialogClosed(int dialogResult)
      {
         call("handleDialogClosed", dialogResult);
      }
   }
}
