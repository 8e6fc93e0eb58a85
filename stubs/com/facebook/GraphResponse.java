package com.facebook;

/** Stand-in for the Facebook SDK's Graph response (outside code): its error and its raw body. */
public class GraphResponse
{
   private final String body;
   private final FacebookException error;

   GraphResponse(String body, FacebookException error)
   {
      this.body = body;
      this.error = error;
   }

   public FacebookException getError()
   {
      return error;
   }

   public String getRawResponse()
   {
      return body;
   }
}
