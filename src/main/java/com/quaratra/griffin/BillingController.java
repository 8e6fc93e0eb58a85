/*
 * Wraps the Google Play in-app billing service (API version 3, "inapp" items) in a controller tied
 * to one Activity. The constructor binds the service, and once it is connected the stored handle
 * serves price lookups, product detail queries, purchases, restores and consumption. Each of these
 * does nothing, or fails soft, while the service is unbound or the activity is gone. A purchase
 * starts in purchase() and ends when the activity passes its result to handleActivityResult(),
 * matched by request code 1001. Outcomes go out to the registered IBillingObserver listeners,
 * while unavailability and product details go straight to PlatformUtils callbacks.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingController {
    /**
     * Result of checkBillingSupport. UNKNOWN covers an unbound service, a missing activity and any
     * exception thrown by the query.
     */
    public enum SupportStatus {

        UNKNOWN,
        SUPPORTED,
        UNSUPPORTED;

    }
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected or when billing is
     * unsupported. Every public call treats null as not connected.
     */
    private IInAppBillingService service;
    /**
     * Observers reached by notifyPurchase and notifyPurchaseError. As a HashSet, it keeps one
     * entry when the same listener is added twice, and notification order is not defined.
     */
    private Set<net.robotmedia.billing.IBillingObserver> listeners;
    /**
     * Held weakly so the controller does not keep the activity alive. getActivity() can therefore
     * return null, which is why each service call checks it.
     */
    private WeakReference<Activity> activityRef;
    private ServiceConnection serviceConnection;

    public BillingController (Activity activity) {
        listeners = new HashSet();
        service = null;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Unbinding can throw here, for example with a NullPointerException once the
                // activity is gone. Any failure is ignored so that the handle below is still
                // cleared.
                try {
                    BillingController.this.getActivity().unbindService(this);
                } catch (Exception ignored) {

                }
                BillingController.this.service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The handle must be stored before checkBillingSupport(). That method returns
                // UNKNOWN while service is null, and UNKNOWN would send the code into the
                // unbinding branch.
                BillingController.this.service = IInAppBillingService.Stub.asInterface(binder);
                if (BillingController.this.checkBillingSupport() == SupportStatus.SUPPORTED) {
                    Log.w("BPC_BILLINGCONTROLLER", "Using IAB 3");
                    //IAB 3 is available
                } else {
                    // IAB3 NOT available
                    Log.w("BPC_BILLINGCONTROLLER", "IAB 3 unavailable");
                    // Anything other than SUPPORTED, including UNKNOWN after a failed query,
                    // unbinds the service, drops the handle and informs the platform layer through
                    // PlatformUtils.onIAB3Unavailable().
                    BillingController.this.getActivity().unbindService(this);
                    BillingController.this.service = null;
                    PlatformUtils.onIAB3Unavailable();
                }
            }
        };
        // Must be set before bindService(), which reaches the activity through getActivity().
        activityRef = new WeakReference(activity);

        this.bindService();
    }

    private void bindService() {
        try {
            // The explicit package limits the intent to the Play Store app. Exceptions from
            // binding, including one caused by a collected activity, are only logged, and service
            // then stays null.
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");
            this.getActivity().bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e("BPC_BILLINGCONTROLLER", "Could not bind billing service: ", e);
        }

    }

    private Activity getActivity() {
        return this.activityRef.get();
    }

    private boolean isServiceConnected() {
        return this.service != null;
    }

    public boolean removeListener(net.robotmedia.billing.IBillingObserver listener) {
        return this.listeners.remove(listener);
    }

    /**
     * Returns the "price" field from getItemInfo's JSON. It returns an empty string when the
     * lookup yields null or when the field is missing, because getString throws in that case.
     */
    public String getPrice(String productId) {
        JSONObject jsonObject = this.getItemInfo(productId);

        try {
            if (jsonObject != null) {
                return jsonObject.getString("price");
            }
            Log.w("BPC_BILLINGCONTROLLER", "Error getting price for: "+productId);
            return "";
        } catch (Exception e) {
            Log.e("BPC_BILLINGCONTROLLER", "Error getting price for: "+productId, e);
            return "";
        }
    }

    /**
     * Asks the service for owned "inapp" purchases and reports each one accepted by a_2.b to the
     * listeners as a state change. Nothing is reported when the service is not connected or when
     * RESPONSE_CODE is not 0.
     */
    public void restorePurchases() {
        if (this.isServiceConnected() && this.getActivity() != null) {
            try {
                // inapp
                Bundle bundle = this.service.getPurchases(3, this.getActivity().getPackageName(), "inapp", null);
                if (bundle.getInt("RESPONSE_CODE") == 0) {
                    ArrayList<String> skus = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> receipts = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // Receipts and signatures are read as parallel lists through the shared index
                    // i. An exception on any entry, such as unparseable JSON, ends the whole loop.
                    int i = 0;

                    for (String sku : receipts) {
                        String data = receipts.get(i);
                        String signature = signatures.get(i);

                        net.robotmedia.billing.model.Transaction purchase = net.robotmedia.billing.model.Transaction.parse(new JSONObject(data));
                        purchase.setSignedData(data, signature);

                        if (net.robotmedia.billing.a_2.b(data, signature)) {
                            notifyPurchase(purchase);
                        } else {
                            // signature mismatch
                            Log.e("BPC_BILLINGCONTROLLER", "Signature doesn't match for restored purchase");
                        }
                        ++i;
                    }
                }
            } catch (Exception e) {
                Log.e("BPC_BILLINGCONTROLLER", "Error fetching purchases: ", e);
                e.printStackTrace();
            }
        } else {
            Log.w("BPC_BILLINGCONTROLLER", "BIlling Controller hasn't been initialized! "+this.service+" , " + this.getActivity());
        }
    }

    public void addListener(net.robotmedia.billing.IBillingObserver listener) {
        this.listeners.add(listener);
    }

    /**
     * Calls onPurchaseStateChanged on every listener, passing the same Transaction object to each.
     */
    private void notifyPurchase(net.robotmedia.billing.model.Transaction purchase) {
        Iterator<net.robotmedia.billing.IBillingObserver> iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            net.robotmedia.billing.IBillingObserver listener = iterator.next();
            listener.onPurchaseStateChanged(purchase);
        }

    }

    /**
     * Unbinds only while a service handle and an activity both exist. Unbinding errors are
     * swallowed.
     */
    public void disconnect() {
        if (this.isServiceConnected() && this.getActivity() != null) {
            try {
                this.getActivity().unbindService(this.serviceConnection);
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Launches the BUY_INTENT returned by the service for a result, with request code 1001, which
     * handleActivityResult() matches later. True means only that the flow started; the outcome
     * arrives through handleActivityResult().
     */
    public boolean purchase(String sku) {
        if (this.isServiceConnected() && this.getActivity() != null) {
            try {
                // The last argument is an empty developer payload. A missing BUY_INTENT leaves
                // pendingIntent null, so getIntentSender() throws and the catch reports the error
                // to the listeners.
                Bundle bundle = this.service.getBuyIntent(3, this.getActivity().getPackageName(), sku, "inapp", "");
                PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");

                Log.w("BPC_BILLINGCONTROLLER", "pending intent: " + pendingIntent);
                getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 1001,
                        new Intent(), 0, 0, 0);

                return true;
            } catch (Exception e) {
                Log.e("BPC_BILLINGCONTROLLER", "Error while making a purchase: ", e);
                e.printStackTrace();
                // Listeners receive "1010" in the sku slot with RESULT_DEVELOPER_ERROR.
                // BillingCallback turns this into a cancelled transaction whose productId is
                // "1010".
                this.notifyPurchaseError("1010", net.robotmedia.billing.request.ResponseCode.RESULT_DEVELOPER_ERROR);
            }
        } else {
            Log.w("BPC_BILLINGCONTROLLER", "purchase request made with uninitialized service");
        }

        return false;
    }

    /**
     * Calls onRequestPurchaseResponse on every listener. The sku argument becomes the request id
     * that the observer sees.
     */
    private void notifyPurchaseError(String sku, net.robotmedia.billing.request.ResponseCode responseCode) {
        Iterator<net.robotmedia.billing.IBillingObserver> iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            net.robotmedia.billing.IBillingObserver listener = iterator.next();
            listener.onRequestPurchaseResponse(sku, responseCode);
        }

    }

    /**
     * Queries isBillingSupported for API version 3 and "inapp". An ok response maps to SUPPORTED
     * and any other code to UNSUPPORTED. No connection, or an exception, maps to UNKNOWN.
     */
    public SupportStatus checkBillingSupport() {
        try {
            if (this.isServiceConnected() && this.getActivity() != null) {
                int response = this.service.isBillingSupported(3, this.getActivity().getPackageName(), "inapp");
                return net.robotmedia.billing.request.ResponseCode.isResponseOk(response)?
                        SupportStatus.SUPPORTED:
                        SupportStatus.UNSUPPORTED;
            } else {
                return SupportStatus.UNKNOWN;
            }
        } catch (Exception e) {
            Log.e("BPC_BILLINGCONTROLLER", "Error fetching support status: ", e);
            return SupportStatus.UNKNOWN;
        }
    }

    /**
     * Looks up details for the given skus and delivers them as {"products":[...]} through
     * PlatformUtils.onGotProductDetailsCallback. Every path returns null, and when the service is
     * not connected no callback is made.
     */
    public JSONObject querySkuDetails(ArrayList skus) {
        JSONArray products = new JSONArray();
        JSONObject finalResult = new JSONObject();

        if (!this.isServiceConnected() || this.getActivity() == null) {
            return null;
        }
        // TODO - update for SUBS?
        // Create querySkuDetails Bundle
        Bundle querySkus = new Bundle();

        // Copies the raw input list element by element into the list stored under ITEM_ID_LIST.
        ArrayList skuList = new ArrayList();

        for (int i = 0; i < skus.size(); i++) {
            skuList.add(skus.get(i));
        }

        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        Log.w("BPC_BILLINGCONTROLLER", "querySkus: " + querySkus);

        try {
            Bundle detailsResult = this.service.getSkuDetails(3, this.getActivity().getPackageName(), "inapp", querySkus);

            int response = detailsResult.getInt("RESPONSE_CODE");
            boolean wasSuccessful = net.robotmedia.billing.request.ResponseCode.isResponseOk(response);

            // A non-ok response leaves products empty, but the callback below still fires, with
            // {"products":[]}.
            if (wasSuccessful) {
                ArrayList<String> responseList = detailsResult.getStringArrayList("DETAILS_LIST");

                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    products.put(object);
                }

            } else {
                Log.e("BPC_BILLINGCONTROLLER", "Failed to get product details. Error code: " + response);
            }

            Log.w("BPC_BILLINGCONTROLLER", "Sending back product details to griffin: " + products
                    .toString());

            finalResult.put("products", products);

            PlatformUtils.onGotProductDetailsCallback(finalResult.toString());

        } catch (Exception e) {
            // An exception, such as a details entry that is not valid JSON, skips the callback
            // entirely.
            Log.e("BPC_BILLINGCONTROLLER", "Error getting product details: ", e);
        }
        return null;

    }

    /**
     * Fetches details for one product id and returns the first DETAILS_LIST entry as JSON. It
     * returns null when unbound, when RESPONSE_CODE is not 0, or on any exception, including an
     * empty list where get(0) throws.
     */
    public JSONObject getItemInfo(String productId) {
        if (this.isServiceConnected() && this.getActivity() != null) {
            ArrayList skus = new ArrayList();
            skus.add(productId);
            Bundle prodList = new Bundle();
            prodList.putStringArrayList("ITEM_ID_LIST", skus);

            try {
                Bundle result = this.service.getSkuDetails(3, getActivity().getPackageName(), "inapp", prodList);
                int status = result.getInt("RESPONSE_CODE");
                if (status == 0) {
                    ArrayList<String> products = result.getStringArrayList("DETAILS_LIST");
                    JSONObject item = new JSONObject(products.get(0));
                    Log.w("BPC_BILLINGCONTROLLER", "Got item info: " + item.toString());
                    return item;
                }
                Log.w("BPC_BILLINGCONTROLLER", "Failed to get item data");
            } catch (Exception e) {
                Log.e("BPC_BILLINGCONTROLLER", "Failed to get item info: ", e);
            }
        }

        return null;
    }

    /**
     * Acts only on request code 1001, the code purchase() launches with. Any other code returns
     * false without notifying listeners.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        boolean parsed = false;
        // Get the code parse the json

        if (requestCode == 1001) { // Purchase callback
            // A missing RESPONSE_CODE extra defaults to 0. A RESULT_OK result without it is
            // therefore treated as a success and goes on to parse the purchase data.
            int response = data.getIntExtra("RESPONSE_CODE", 0);
            Log.w("BPC_BILLINGCONTROLLER", "BillingController responseCode: " +response+" resultCode"+resultCode);
            // Check billing response before everything
            if ( (resultCode == Activity.RESULT_OK) && (net.robotmedia.billing.request.ResponseCode.isResponseOk(response)) ) {
                try {
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                    net.robotmedia.billing.model.Transaction purchase = net.robotmedia.billing.model.Transaction.parse(new JSONObject(purchaseData));
                    purchase.setSignedData(purchaseData, signature); // We have a completed purchase order, populate
                    // Listeners learn of the purchase, and true is returned, only when a_2.b
                    // accepts the data and signature. Otherwise they get RESULT_USER_CANCELED for
                    // the parsed product id.
                    if (net.robotmedia.billing.a_2.b(purchaseData, signature)) {
                        Log.w("BPC_BILLINGCONTROLLER", "processing sucessful purchase " + purchase.toString());
                        notifyPurchase(purchase);
                        parsed = true;
                    } else {
                        // signature mismatch
                        Log.e("BPC_BILLINGCONTROLLER", "Signature doesn't match");
                        notifyPurchaseError(purchase.productId, net.robotmedia.billing.request.ResponseCode.RESULT_USER_CANCELED);
                        parsed = false;
                    }
                } catch (JSONException e) {
                    // Unparseable purchase data returns false without notifying any listener.
                    Log.w("BPC_BILLINGCONTROLLER", "Failed to parse purchase data");
                    e.printStackTrace();
                    parsed = false;
                }
            } else {
                // A result that is not OK, or a response code that is not ok, is reported with
                // "1010" as the sku and RESULT_USER_CANCELED.
                notifyPurchaseError("1010", net.robotmedia.billing.request.ResponseCode.RESULT_USER_CANCELED);
            }
        }

        return parsed;
    }

    /**
     * Expects JSON whose "signedData" field holds the purchase JSON; the consume call passes the
     * purchase token of the parsed purchase, and only a response of 0 counts as success.
     */
    public boolean consumePurchase(String receiptData) {
        try {
            // An unbound service, a missing activity, malformed JSON or a missing signedData key
            // all end in false.
            if (this.isServiceConnected() && this.getActivity() != null) {
                JSONObject obj = new JSONObject(receiptData);
                // obj should contain purchase data
                net.robotmedia.billing.model.Transaction purchase = net.robotmedia.billing
                        .model.Transaction.parse(new JSONObject(obj.getString("signedData")));

                // Call /v3/ bindings -- consumePurchase returns int for response code.
                int responseCode = this.service.consumePurchase(3, this.getActivity().getPackageName(),
                        purchase.purchaseToken);

                if (responseCode == 0) {
                    return true;
                }

            }
        } catch ( Exception e) {
            Log.e("BPC_BILLINGCONTROLLER", "Error consuming product ", e);
        }

        return false;

    }
}
