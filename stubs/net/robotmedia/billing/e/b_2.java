package net.robotmedia.billing.e;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the older billing helper library's purchase (outside code): order id (c), product id
 * (e), purchase token (f) and state (g), read from Google's purchase JSON and written back as JSON
 * with the signed data and signature once they are set.
 */
public class b_2
{
   public enum a_2
   {
      PURCHASED,
      CANCELLED
   }

   public String c;
   public String e;
   public String f;
   public a_2 g;

   private String signedData;
   private String signature;

   public static b_2 a(JSONObject json)
   {
      b_2 purchase = new b_2();
      purchase.c = json.optString("orderId", null);
      purchase.e = json.optString("productId", null);
      purchase.f = json.optString("purchaseToken", null);
      purchase.g = json.optInt("purchaseState") == 0 ? a_2.PURCHASED : a_2.CANCELLED;
      return purchase;
   }

   public void a(String signedData, String signature)
   {
      this.signedData = signedData;
      this.signature = signature;
   }

   public JSONObject a()
   {
      JSONObject json = new JSONObject();
      try
      {
         json.put("orderId", c);
         json.put("productId", e);
         json.put("purchaseToken", f);
         json.put("purchaseState", g == null ? null : g.name());
         json.put("signedData", signedData);
         json.put("signature", signature);
      }
      catch (JSONException ex)
      {
         throw new IllegalStateException(ex);
      }
      return json;
   }
}
