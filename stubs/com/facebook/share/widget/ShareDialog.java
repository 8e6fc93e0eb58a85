package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * Stand-in for the Facebook SDK's share dialog (outside code). Facebook's share service is not
 * rebuilt: show() starts the share screen for result with the link, and that result (RESULT_OK,
 * RESULT_CANCELED, anything else an error) calls back.
 */
public class ShareDialog
{
   public enum Mode
   {
      AUTOMATIC
   }

   public static final String SHARE_ACTION = "com.facebook.share.SHARE";
   public static final int SHARE_REQUEST_CODE = 0xFB02;

   private final Activity activity;

   public ShareDialog(Activity activity)
   {
      this.activity = activity;
   }

   public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback)
   {
      callbackManager.registerHandler(SHARE_REQUEST_CODE, new CallbackManager.ResultHandler()
      {
         @Override
         public void onResult(int resultCode, Intent data)
         {
            // Success carries no post id here, unlike the SDK's Sharer.Result.
            if (resultCode == Activity.RESULT_OK)
               callback.onSuccess(new Sharer.Result());
            else if (resultCode == Activity.RESULT_CANCELED)
               callback.onCancel();
            else
               callback.onError(new FacebookException("share failed"));
         }
      });
   }

   public void show(ShareLinkContent content, Mode mode)
   {
      Intent share = new Intent(SHARE_ACTION).putExtra("link", String.valueOf(content.getContentUrl()));
      activity.startActivityForResult(share, SHARE_REQUEST_CODE);
   }
}
