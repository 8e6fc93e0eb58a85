package com.facebook;

/**
 * Stand-in for the Facebook SDK's access token (outside code), under the names the game calls
 * (j(): expired). Facebook's sign-in is not rebuilt.
 */
public class AccessToken
{
   private static AccessToken current;

   private final String token;
   private final long expiresAtMillis;

   public AccessToken(String token, long expiresAtMillis)
   {
      this.token = token;
      this.expiresAtMillis = expiresAtMillis;
   }

   public static AccessToken getCurrentAccessToken()
   {
      return current;
   }

   public static void setCurrentAccessToken(AccessToken token)
   {
      current = token;
   }

   public boolean j()
   {
      return System.currentTimeMillis() >= expiresAtMillis;
   }

   public String getToken()
   {
      return token;
   }
}
