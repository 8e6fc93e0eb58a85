/*
 * Robolectric tests drive the game's billing through PlatformUtils and GameActivity and check what
 * the engine was handed. launchWithStore registers a StandInBillingService as the answer to Play's
 * billing bind before the game starts, so the game talks to that store. useOwnKey puts a freshly
 * generated RSA public key into BillingController, so that sign produces signatures the game
 * accepts. Purchase results come back through onActivityResult with the extras built by
 * purchaseResult. ordersToEngine then reads the JSON given to onPurchaseComplete from the "Engine"
 * log via Game.engineCalls. Both store and keys are instance state, so a test must call
 * launchWithStore before using store and useOwnKey before calling sign.
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.StandInBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.model.Transaction;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
   /**
    * The single product the store is built with; priceAndProductDetailsComeFromTheStore expects
    * its price, and this same JSON, to come back to the game.
    */
   private static final String GEMS = "{\"productId\":\"gems_100\",\"type\":\"inapp\",\"price\":\"$0.99\"}";

   /**
    * Set only by launchWithStore; tests that add owned purchases or query getPurchases must launch
    * through it first, or this is null.
    */
   private StandInBillingService store;
   /**
    * Set only by useOwnKey; sign reads its private half, so calling sign before useOwnKey throws a
    * NullPointerException.
    */
   private KeyPair keys;

   /** Play answers the billing bind with the stand-in store, then the game starts. */
   private ActivityController<GameActivity> launchWithStore() throws Exception
   {
      store = new StandInBillingService(RuntimeEnvironment.getApplication(), GEMS);
      // The shadow hands back store only for a bind that matches this action and package; with no
      // such registration, the game sees billing as unsupported, as in
      // withoutAStoreTheGameFallsBackOnTheOlderBilling.
      Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
      shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
         new ComponentName("com.android.vending", "InAppBillingService"), store);
      // The registration has to come before the launch, because the bind happens while the
      // activity starts up.
      return Game.launch();
   }

   /** The test's own key pair: the game's placeholder key stays as it is. */
   private void useOwnKey() throws Exception
   {
      // A new pair on each call, so no test depends on keys left over from another.
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(1024);
      keys = generator.generateKeyPair();
      // getEncoded gives the X.509 form of the public key, sent as single-line Base64 (NO_WRAP) so
      // the string has no line breaks.
      final String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
      BillingController.setConfiguration(new BillingController.IConfiguration()
      {
         @Override
         public byte[] getObfuscationSalt()
         {
            return new byte[20];
         }

         @Override
         public String getPublicKey()
         {
            return publicKey;
         }
      });
   }

   private String sign(String data) throws Exception
   {
      // The signature covers the exact UTF-8 bytes of data, so the game can verify it only against
      // the identical string passed as INAPP_PURCHASE_DATA; restoreSkipsAPurchaseWithABadSignature
      // breaks this on purpose by signing other data.
      Signature signer = Signature.getInstance("SHA1withRSA");
      signer.initSign(keys.getPrivate());
      signer.update(data.getBytes("UTF-8"));
      return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
   }

   private static String purchaseData(String token)
   {
      // For example, purchaseData("t1") gives orderId "GPA.t1", purchaseToken "t1", purchaseState
      // 0 and productId gems_100.
      return "{\"orderId\":\"GPA." + token + "\",\"productId\":\"gems_100\",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
   }

   /** The orders that reached the engine's onPurchaseComplete. */
   private static List<JSONObject> ordersToEngine() throws Exception
   {
      List<JSONObject> orders = new ArrayList<JSONObject>();
      for (String call : Game.engineCalls())
      {
         // Each entry reads "onPurchaseComplete({...})"; the substring drops the prefix and the
         // final ')', so "onPurchaseComplete({\"a\":1})" leaves {"a":1} to parse.
         if (call.startsWith("onPurchaseComplete("))
            orders.add(new JSONObject(call.substring("onPurchaseComplete(".length(), call.length() - 1)));
      }
      return orders;
   }

   private static Intent purchaseResult(int response, String data, String signature)
   {
      // Null data or signature is still put as an extra, which is how the cancel cases send a
      // result without purchase data.
      return new Intent().putExtra("RESPONSE_CODE", response).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
   }

   /**
    * The buy flow starts as an IntentSender with request code 1001, and a signed result under that
    * code reaches the engine as PURCHASED, with signedData equal to the raw purchase string.
    */
   @Test
   public void purchaseWithAValidSignatureReachesTheEngine() throws Exception
   {
      GameActivity game = launchWithStore().get();
      useOwnKey();
      PlatformUtils.requestGooglePurchase("GEMS_100");
      ShadowActivity.IntentSenderRequest buy = shadowOf(game).getLastIntentSenderRequest();
      assertEquals(1001, buy.requestCode);

      String data = purchaseData("t1");
      game.onActivityResult(1001, Activity.RESULT_OK, purchaseResult(0, data, sign(data)));
      // The order reaches the engine through queued main-looper work, so the log is read only
      // after Game.idle.
      Game.idle();
      JSONObject order = ordersToEngine().get(0);
      assertEquals("PURCHASED", order.getString("purchaseState"));
      assertEquals("gems_100", order.getString("productId"));
      assertEquals(data, order.getString("signedData"));
   }

   /**
    * Without useOwnKey, the signature is checked against the game's own configured key and fails.
    * The purchase then still reaches the engine, as CANCELLED for gems_100. Results with response
    * 1 and no data come through as CANCELLED with productId "1010", whether the result code is
    * RESULT_CANCELED or RESULT_OK.
    */
   @Test
   public void purchaseIsRefusedWithThePlaceholderKeyAndCancelledByTheDialog() throws Exception
   {
      GameActivity game = launchWithStore().get();
      String data = purchaseData("t1");
      // A Base64 value not made by sign, so it cannot verify.
      game.onActivityResult(1001, Activity.RESULT_OK, purchaseResult(0, data, "c2lnbmF0dXJl"));
      game.onActivityResult(1001, Activity.RESULT_CANCELED, purchaseResult(1, null, null));
      game.onActivityResult(1001, Activity.RESULT_OK, purchaseResult(1, null, null));
      Game.idle();
      List<JSONObject> orders = ordersToEngine();
      // One order per result: three results give three orders, even though none was bought.
      assertEquals(3, orders.size());
      assertEquals("CANCELLED", orders.get(0).getString("purchaseState"));
      assertEquals("gems_100", orders.get(0).getString("productId"));
      for (JSONObject cancelled : orders.subList(1, 3))
      {
         assertEquals("CANCELLED", cancelled.getString("purchaseState"));
         assertEquals("1010", cancelled.getString("productId"));
      }
   }

   @Test
   public void restoreSkipsAPurchaseWithABadSignature() throws Exception
   {
      launchWithStore();
      useOwnKey();
      // Both purchases are owned by the store; consumeAllPurchased must check each signature
      // before handing it on.
      store.addOwnedPurchase(purchaseData("good"), sign(purchaseData("good")));
      // Signed over purchaseData("other") but stored with purchaseData("bad"), so the bytes differ
      // and verification fails.
      store.addOwnedPurchase(purchaseData("bad"), sign(purchaseData("other")));
      PlatformUtils.consumeAllPurchased();
      Game.idle();
      List<JSONObject> orders = ordersToEngine();
      assertEquals(1, orders.size());
      assertEquals("good", orders.get(0).getString("purchaseToken"));
   }

   @Test
   public void consumeWithTheOrderTheEngineWasHanded() throws Exception
   {
      launchWithStore();
      useOwnKey();
      store.addOwnedPurchase(purchaseData("t1"), sign(purchaseData("t1")));
      PlatformUtils.consumeAllPurchased();
      Game.idle();
      // consumeTransaction takes the order JSON in the form the engine received it, so the engine
      // can hand back what it got.
      PlatformUtils.consumeTransaction(ordersToEngine().get(0).toString());
      // getPurchases(3, package, "inapp", null) asks the store for its owned in-app items with no
      // continuation token; an empty list shows the purchase was consumed.
      assertTrue(store.getPurchases(3, "com.quaratra.griffin", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
   }

   @Test
   public void priceAndProductDetailsComeFromTheStore() throws Exception
   {
      launchWithStore();
      assertEquals("$0.99", PlatformUtils.queryLocalizedItemPrice("gems_100"));
      // An id the store does not know gives an empty string rather than null.
      assertEquals("", PlatformUtils.queryLocalizedItemPrice("unknown"));

      // The unknown id is asked for too, but only gems_100 comes back, wrapped as
      // {"products":[...]}.
      PlatformUtils.loadProductDetails(new ArrayList<String>(Arrays.asList("gems_100", "unknown")));
      String details = new JSONObject().put("products", new JSONArray().put(new JSONObject(GEMS))).toString();
      assertTrue(Game.engineCalls().contains("onGotProductDetails(" + details + ")"));
   }

   @Test
   public void withoutAStoreTheGameFallsBackOnTheOlderBilling()
   {
      final List<Boolean> checks = new ArrayList<Boolean>();
      // Registered before the launch so that it sees the billing check made while the game starts.
      BillingController.registerObserver(new net.robotmedia.billing.helper.AbstractBillingObserver(null)
      {
         @Override public void onBillingChecked(boolean billingSupported) { checks.add(billingSupported); }
         @Override public void onRequestPurchaseResponse(String productId, net.robotmedia.billing.request.ResponseCode response) { }
         @Override public void onPurchaseStateChanged(Transaction purchase) { }
      });
      GameActivity game = Game.launch().get();
      // Exactly one check, reporting billing as unsupported, and the game keeps running rather
      // than finishing.
      assertEquals(Arrays.asList(false), checks);
      assertFalse(game.isFinishing());

      PlatformUtils.requestGooglePurchase("gems_100");
      // No IntentSender is started, because no store answered the bind.
      assertNull(shadowOf(game).getLastIntentSenderRequest());
   }

   @Test
   public void lastTransactionsAreTheNewestPurchasedOnes() throws Exception
   {
      Game.launch();
      String[] ids = { "old", "refused", "new" };
      for (String id : ids)
      {
         Transaction transaction = new Transaction();
         transaction.orderId = id;
         // Only "refused" is CANCELLED, so it should be left out of the result.
         transaction.purchaseState = id.equals("refused") ? Transaction.PurchaseState.CANCELLED : Transaction.PurchaseState.PURCHASED;
         BillingController.addTransaction(transaction);
      }
      JSONArray all = new JSONArray(PlatformUtils.getLastTransactions(10));
      // With a limit of 10 above the three added, the result is the two PURCHASED ones, newest
      // first.
      assertEquals(2, all.length());
      assertEquals("new", all.getJSONObject(0).getString("orderId"));
      assertEquals("old", all.getJSONObject(1).getString("orderId"));
      // The limit applies before cancelled ones are dropped: the newest two are "new" and
      // "refused", which leaves one.
      assertEquals(1, new JSONArray(PlatformUtils.getLastTransactions(2)).length());

      PlatformUtils.confirmPurchaseToGoogle("new");
      // confirmPurchaseToGoogle is checked through the BillingController log tag, whose first
      // entry carries the order id.
      assertEquals("confirmNotifications: new", ShadowLog.getLogsForTag("BillingController").get(0).msg);
   }

   @Test
   public void destroyUnbindsTheStore() throws Exception
   {
      ActivityController<GameActivity> controller = launchWithStore();
      controller.pause().stop().destroy();
      // After destroy, exactly one service connection has been unbound: the store's.
      assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
   }
}
