/*
 * Turns billing observer events into JSON strings for PlatformUtils.onPurchaseCompleteCallback. A
 * state change passes its transaction through as is. A failed purchase request is first rebuilt as
 * a cancelled transaction.
 */
package com.quaratra.griffin;

import android.app.Activity;

/**
 * Forwards purchase results to PlatformUtils.onPurchaseCompleteCallback.
 */
public final class BillingCallback extends net.robotmedia.billing.helper.AbstractBillingObserver{
    public BillingCallback(Activity activity) {
        super(activity);

    }

    @Override
    public void onBillingChecked(boolean billingSupported) {
    }

    @Override
    public void onRequestPurchaseResponse(final String requestId, net.robotmedia.billing.request.ResponseCode responseCode) {
        if (responseCode != net.robotmedia.billing.request.ResponseCode.RESULT_OK) {
            // An anonymous subclass whose initializer sets the state to CANCELLED and uses the
            // request id as the product id, so a failure reaches the callback in the same JSON
            // shape as a real transaction.
            net.robotmedia.billing.model.Transaction cancel = new net.robotmedia.billing.model.Transaction(){{
                purchaseState = net.robotmedia.billing.model.Transaction.PurchaseState.CANCELLED;
                productId = requestId;
            }};
                PlatformUtils.onPurchaseCompleteCallback(cancel.toJson().toString());
        }
    }

    @Override
    public void onPurchaseStateChanged(final net.robotmedia.billing.model.Transaction order) {
            PlatformUtils.onPurchaseCompleteCallback(order.toJson().toString());

    }
}
