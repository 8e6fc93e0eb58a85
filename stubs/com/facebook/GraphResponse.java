package com.facebook;

/** Stand-in for the Facebook SDK's Graph response (outside code): a() the error, c() the raw body. */
public class GraphResponse
{
   private final String body;
   private final FacebookException error;

   GraphResponse(String body, FacebookException error)
   {
      this.body = body;
      this.error = error;
   }

   public FacebookException a()
   {
      return error;
   }

   public String c()
   {
      return body;
   }
}
