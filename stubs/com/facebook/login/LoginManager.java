package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's login manager (outside code), under the names the game calls.
 * Facebook's sign-in is not rebuilt: logInWithReadPermissions(activity, permissions) starts the
 * login screen for result, and that result (RESULT_OK with an "access_token" extra and an optional
 * "expires" time in milliseconds; RESULT_CANCELED; anything else an error) makes the token current
 * and calls back.
 */
public class LoginManager
{
   public static final String LOGIN_ACTION = "com.facebook.login.LOGIN";
   public static final int LOGIN_REQUEST_CODE = 0xFB01;

   private static final LoginManager instance = new LoginManager();

   public static LoginManager getInstance()
   {
      return instance;
   }

   public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
   {
      callbackManager.registerHandler(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler()
      {
         @Override
         public void onResult(int resultCode, Intent data)
         {
            String token = data == null ? null : data.getStringExtra("access_token");
            if (resultCode == Activity.RESULT_OK && token != null)
            {
               AccessToken accessToken = new AccessToken(token, data.getLongExtra("expires", Long.MAX_VALUE));
               AccessToken.setCurrentAccessToken(accessToken);
               callback.onSuccess(new LoginResult());
            }
            else if (resultCode == Activity.RESULT_CANCELED)
               callback.onCancel();
            else
               callback.onError(new FacebookException(data == null ? "login failed" : data.getStringExtra("error")));
         }
      });
   }

   public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
   {
      Intent login = new Intent(LOGIN_ACTION).putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
      activity.startActivityForResult(login, LOGIN_REQUEST_CODE);
   }

   /** Logs out: no current token. */
   public void logOut()
   {
      // Only the token is cleared here. The SDK's logOut also clears the current profile.
      AccessToken.setCurrentAccessToken(null);
   }
}
