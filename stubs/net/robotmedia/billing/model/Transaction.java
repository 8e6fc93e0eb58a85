package net.robotmedia.billing.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the older billing helper library's purchase (outside code): order id, product id,
 * purchase token and state, read from Google's purchase JSON and written back as JSON with the
 * signed data and signature once they are set.
 */
public class Transaction
{
   public enum PurchaseState
   {
      PURCHASED,
      CANCELLED
   }

   public String orderId;
   public String productId;
   public String purchaseToken;
   public PurchaseState purchaseState;

   private String signedData;
   private String signature;

   public static Transaction parse(JSONObject json)
   {
      Transaction purchase = new Transaction();
      purchase.orderId = json.optString("orderId", null);
      purchase.productId = json.optString("productId", null);
      purchase.purchaseToken = json.optString("purchaseToken", null);
      purchase.purchaseState = json.optInt("purchaseState") == 0 ? PurchaseState.PURCHASED : PurchaseState.CANCELLED;
      return purchase;
   }

   public void setSignedData(String signedData, String signature)
   {
      this.signedData = signedData;
      this.signature = signature;
   }

   public JSONObject toJson()
   {
      JSONObject json = new JSONObject();
      try
      {
         json.put("orderId", orderId);
         json.put("productId", productId);
         json.put("purchaseToken", purchaseToken);
         json.put("purchaseState", purchaseState == null ? null : purchaseState.name());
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
