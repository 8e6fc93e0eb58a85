package net.robotmedia.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the older billing helper library's controller (outside code), under the names the
 * game calls. The older store that it talked to is not here: a billing check tells the observers
 * that billing is unsupported, and the stored transactions are the ones a test's own call adds as
 * that store would have reported them.
 */
public class a_2
{
   private static final List<c> observers = new ArrayList<c>();
   private static final List<net.robotmedia.billing.e.b_2> transactions = new ArrayList<net.robotmedia.billing.e.b_2>();

   /** Registers an observer. */
   public static synchronized void a(c observer)
   {
      observers.add(observer);
   }

   /** Unregisters an observer. */
   public static synchronized void b(c observer)
   {
      observers.remove(observer);
   }

   /** Checks billing support on the older store, which is not here. */
   public static synchronized void b(Context context)
   {
      for (c observer : new ArrayList<c>(observers))
      {
         observer.a(false);
      }
   }

   /** Confirms a purchase notification to the older store. */
   public static void a(Context context, String notificationId)
   {
      Log.i("BillingController", "confirmNotifications: " + notificationId);
   }

   /** The stored transactions, oldest first, as a new list. */
   public static synchronized List<net.robotmedia.billing.e.b_2> a(Activity activity)
   {
      return new ArrayList<net.robotmedia.billing.e.b_2>(transactions);
   }

   /** Stores a transaction as the older store reports one. */
   public static synchronized void addTransaction(net.robotmedia.billing.e.b_2 transaction)
   {
      transactions.add(transaction);
   }

   /**
    * Checks a purchase's signature: SHA1withRSA with the configured base64 X.509 public key; false
    * on any failure.
    */
   public static boolean b(String signedData, String signature)
   {
      try
      {
         byte[] key = Base64.decode(BillingController.getConfiguration().getPublicKey(), Base64.DEFAULT);
         PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
         Signature verifier = Signature.getInstance("SHA1withRSA");
         verifier.initVerify(publicKey);
         verifier.update(signedData.getBytes("UTF-8"));
         return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
      }
      catch (Exception e)
      {
         return false;
      }
   }
}
