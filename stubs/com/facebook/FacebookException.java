package com.facebook;

/** Stand-in for the Facebook SDK's exception (outside code). */
public class FacebookException extends RuntimeException
{
   public FacebookException(String message)
   {
      super(message);
   }
}
