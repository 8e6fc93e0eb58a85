package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for Google Play's in-app billing (v3) service interface, with the calls the game makes.
 * Play itself is a host and is not rebuilt: only a service in this process (a Stub) is reached.
 */
public interface IInAppBillingService extends IInterface
{
   int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

   Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

   Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

   Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

   int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

   abstract class Stub extends Binder implements IInAppBillingService
   {
      private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

      public Stub()
      {
         attachInterface(this, DESCRIPTOR);
      }

      /** The service behind the binder, or null when no billing service answered. */
      public static IInAppBillingService asInterface(IBinder binder)
      {
         // A remote binder gives null here, where generated AIDL code would wrap it in a proxy.
         IInterface service = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
         return service instanceof IInAppBillingService ? (IInAppBillingService) service : null;
      }

      @Override
      public IBinder asBinder()
      {
         return this;
      }
   }
}
