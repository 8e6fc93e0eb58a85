/*
 * Fake Play billing service: it serves the product details it was built with and reports only the
 * purchases added through addOwnedPurchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service (a host, not rebuilt). It sells the products whose
 * details it was made with and holds no purchase: it answers unpaid. Only a test's own call to
 * addOwnedPurchase gives it one, as Play would after a purchase.
 */
public class StandInBillingService extends IInAppBillingService.Stub
{
   private final Context context;
   private final Map<String, String> productDetails = new LinkedHashMap<String, String>();
   /** Purchase token to {product id, purchase data, signature}. */
   private final Map<String, String[]> ownedPurchases = new LinkedHashMap<String, String[]>();

   public StandInBillingService(Context context, String... detailsJson) throws JSONException
   {
      this.context = context;
      for (String details : detailsJson)
      {
         productDetails.put(new JSONObject(details).getString("productId"), details);
      }
   }

   public void addOwnedPurchase(String purchaseData, String signature) throws JSONException
   {
      JSONObject purchase = new JSONObject(purchaseData);
      ownedPurchases.put(purchase.getString("purchaseToken"), new String[] { purchase.getString("productId"), purchaseData, signature });
   }

   @Override
   public int isBillingSupported(int apiVersion, String packageName, String type)
   {
      return "inapp".equals(type) ? 0 : 3;
   }

   @Override
   public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
   {
      ArrayList<String> details = new ArrayList<String>();
      for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
      {
         if (productDetails.containsKey(sku))
            details.add(productDetails.get(sku));
      }
      Bundle result = new Bundle();
      result.putInt("RESPONSE_CODE", 0);
      result.putStringArrayList("DETAILS_LIST", details);
      return result;
   }

   @Override
   public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
   {
      Bundle result = new Bundle();
      // 4: the item is not sold here.
      result.putInt("RESPONSE_CODE", productDetails.containsKey(sku) ? 0 : 4);
      if (productDetails.containsKey(sku))
      {
         Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
         result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_UPDATE_CURRENT));
      }
      return result;
   }

   @Override
   public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
   {
      // Unlike Play, which pages long purchase lists through a continuation token, this returns
      // every owned purchase at once and ignores continuationToken.
      ArrayList<String> skus = new ArrayList<String>();
      ArrayList<String> data = new ArrayList<String>();
      ArrayList<String> signatures = new ArrayList<String>();
      for (String[] purchase : ownedPurchases.values())
      {
         skus.add(purchase[0]);
         data.add(purchase[1]);
         signatures.add(purchase[2]);
      }
      Bundle result = new Bundle();
      result.putInt("RESPONSE_CODE", 0);
      result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
      result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
      result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
      return result;
   }

   @Override
   public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
   {
      return ownedPurchases.remove(purchaseToken) != null ? 0 : 8;
   }
}
