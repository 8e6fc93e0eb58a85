package net.robotmedia.billing.request;

/**
 * Stand-in for the older billing helper library's response codes (outside code), in Google's
 * order: the ordinal is the code.
 */
public enum ResponseCode
{
   RESULT_OK,
   RESULT_USER_CANCELED,
   RESULT_SERVICE_UNAVAILABLE,
   RESULT_BILLING_UNAVAILABLE,
   RESULT_ITEM_UNAVAILABLE,
   RESULT_DEVELOPER_ERROR;

   /** True for the OK code only. */
   public static boolean isResponseOk(int response)
   {
      return response == RESULT_OK.ordinal();
   }
}
