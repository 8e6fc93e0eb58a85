package com.facebook.share.model;

import android.net.Uri;

/** Stand-in for the Facebook SDK's shared link (outside code), built with a(link) then a(). */
public class ShareLinkContent
{
   private final Uri contentUrl;

   private ShareLinkContent(Uri contentUrl)
   {
      this.contentUrl = contentUrl;
   }

   public Uri getContentUrl()
   {
      return contentUrl;
   }

   public static class Builder
   {
      private Uri contentUrl;

      public Builder a(Uri contentUrl)
      {
         this.contentUrl = contentUrl;
         return this;
      }

      public ShareLinkContent a()
      {
         return new ShareLinkContent(contentUrl);
      }
   }
}
