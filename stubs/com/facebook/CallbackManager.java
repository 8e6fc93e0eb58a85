package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's callback manager (outside code): hands an activity result to the
 * handler registered for its request code.
 */
public class CallbackManager
{
   public interface ResultHandler
   {
      void onResult(int resultCode, Intent data);
   }

   public static class Factory
   {
      public static CallbackManager create()
      {
         return new CallbackManager();
      }
   }

   private final Map<Integer, ResultHandler> handlers = new HashMap<Integer, ResultHandler>();

   public void registerHandler(int requestCode, ResultHandler handler)
   {
      handlers.put(requestCode, handler);
   }

   public boolean onActivityResult(int requestCode, int resultCode, Intent data)
   {
      ResultHandler handler = handlers.get(requestCode);
      if (handler == null)
         return false;
      handler.onResult(resultCode, data);
      return true;
   }
}
