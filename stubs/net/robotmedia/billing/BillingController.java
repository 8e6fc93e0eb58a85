package net.robotmedia.billing;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.robotmedia.billing.model.Transaction;

/**
 * Stand-in for the older billing helper library's controller (outside code), under the names the
 * game calls: the configuration (the salt and the public key that purchase signatures are checked
 * with) and the observers. The older store that it talked to is not here: a billing check tells
 * the observers that billing is unsupported, and the stored transactions are the ones a test's own
 * call adds as that store would have reported them.
 */
public class BillingController
{
   public interface IConfiguration
   {
      byte[] getObfuscationSalt();

      String getPublicKey();
   }

   private static IConfiguration configuration;
   private static final List<IBillingObserver> observers = new ArrayList<IBillingObserver>();
   private static final List<Transaction> transactions = new ArrayList<Transaction>();

   public static void setConfiguration(IConfiguration config)
   {
      configuration = config;
   }

   static IConfiguration getConfiguration()
   {
      return configuration;
   }

   public static synchronized void registerObserver(IBillingObserver observer)
   {
      observers.add(observer);
   }

   public static synchronized void unregisterObserver(IBillingObserver observer)
   {
      observers.remove(observer);
   }

   /** Checks billing support on the older store, which is not here. */
   public static synchronized void checkBillingSupported(Context context)
   {
      for (IBillingObserver observer : new ArrayList<IBillingObserver>(observers))
      {
         observer.onBillingChecked(false);
      }
   }

   /** Confirms a purchase notification to the older store. */
   public static void confirmNotifications(Context context, String notificationId)
   {
      // This stub only logs the id, unlike the library's controller, which sends a confirmation
      // request to the store.
      Log.i("BillingController", "confirmNotifications: " + notificationId);
   }

   /** The stored transactions, oldest first, as a new list. */
   public static synchronized List<Transaction> getTransactions(Context context)
   {
      return new ArrayList<Transaction>(transactions);
   }

   /** Stores a transaction as the older store reports one. */
   public static synchronized void addTransaction(Transaction transaction)
   {
      transactions.add(transaction);
   }
}
