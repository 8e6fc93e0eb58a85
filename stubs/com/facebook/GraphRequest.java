/*
 * Imitates the Facebook SDK's GraphRequest: a bare thread makes the HTTP call, and the callback is
 * always posted to the main looper.
 */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the Facebook SDK's Graph request (outside code), under the names the game calls.
 * executeAsync() sends the request over HTTP to the Graph server at the base URL of the system
 * property "facebook.graph.url", and hands the response to the callback on the UI thread.
 */
public class GraphRequest
{
   public interface Callback
   {
      void onCompleted(GraphResponse response);
   }

   private final AccessToken accessToken;
   private final String graphPath;
   private final Bundle parameters;
   private final HttpMethod httpMethod;
   private final Callback callback;

   public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
   {
      this.accessToken = accessToken;
      this.graphPath = graphPath;
      this.parameters = parameters == null ? new Bundle() : parameters;
      this.httpMethod = httpMethod;
      this.callback = callback;
   }

   /** A GET request. */
   public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback)
   {
      return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
   }

   /** Sends the request on a worker thread. */
   public void executeAsync()
   {
      // The SDK's executeAsync returns a GraphRequestAsyncTask; this one returns nothing.
      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            final GraphResponse response = send();
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
               @Override
               public void run()
               {
                  callback.onCompleted(response);
               }
            });
         }
      }).start();
   }

   private GraphResponse send()
   {
      Uri.Builder query = new Uri.Builder();
      for (String key : parameters.keySet())
      {
         query.appendQueryParameter(key, parameters.getString(key));
      }
      if (accessToken != null)
         query.appendQueryParameter("access_token", accessToken.getToken());
      String encoded = query.build().getEncodedQuery();
      String base = System.getProperty("facebook.graph.url", "https://graph.facebook.com");
      // Unlike the SDK, no Graph API version segment goes before the path, and the base URL comes
      // from a system property.
      String url = base + "/" + graphPath.replaceFirst("^/", "");
      try
      {
         boolean post = httpMethod == HttpMethod.POST;
         HttpURLConnection connection = (HttpURLConnection) new URL(post || encoded == null ? url : url + "?" + encoded).openConnection();
         connection.setRequestMethod(httpMethod.name());
         if (post && encoded != null)
         {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(encoded.getBytes("UTF-8"));
            out.close();
         }
         int status = connection.getResponseCode();
         boolean ok = status >= 200 && status < 300;
         InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         for (int n; in != null && (n = in.read(buffer)) > 0; )
         {
            body.write(buffer, 0, n);
         }
         String text = body.toString("UTF-8");
         return new GraphResponse(text, ok ? null : new FacebookException("HTTP " + status + ": " + text));
      }
      catch (Exception e)
      {
         return new GraphResponse(null, new FacebookException(String.valueOf(e)));
      }
   }
}
