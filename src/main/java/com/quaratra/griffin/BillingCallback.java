package com.quaratra.griffin;

import android.app.Activity;

/**
 * Forwards purchase results to PlatformUtils.onPurchaseCompleteCallback; the message strings built
 * here are only assembled, never logged.
 */
public final class BillingCallback extends net.robotmedia.billing.helper.AbstractBillingObserver{
    public BillingCallback(Activity activity) {
        super(activity);

    }

    @Override
    public void onBillingChecked(boolean billingSupported) {
        String msg = "onBillingChecked: " + billingSupported;

    }

    @Override
    public void onRequestPurchaseResponse(final String requestId, net.robotmedia.billing.request.ResponseCode responseCode) {
        String msg = "onRequestPurchaseResponse: " + requestId + "/" + responseCode.name();
        final String threadInfo = "*** callback received on: " + Thread.currentThread().toString();

        if (responseCode != net.robotmedia.billing.request.ResponseCode.RESULT_OK) {
            // Any non-OK response is sent on as a CANCELLED order that carries the request id, so
            // the receiver sees one result shape for both cases.
            net.robotmedia.billing.model.Transaction cancel = new net.robotmedia.billing.model.Transaction(){{
                purchaseState = net.robotmedia.billing.model.Transaction.PurchaseState.CANCELLED;
                productId = requestId;
            }};
            String errorData = "*** sending user cancel to griffin: " + cancel.toJson().toString();

                PlatformUtils.onPurchaseCompleteCallback(cancel.toJson().toString());
        }
    }

    @Override
    public void onPurchaseStateChanged(final net.robotmedia.billing.model.Transaction order) {
        String msg = "*** onPurchaseStateChanged: " + order.productId + "->" + order.purchaseState.name();
        final String threadInfo = "*** callback received on: " + Thread.currentThread().toString();
        final String orderData =
                "*** sending order data to griffin: " + order.toJson().toString();

            // Every state change, whatever its state, is passed on as the order's JSON.
            PlatformUtils.onPurchaseCompleteCallback(order.toJson().toString());

    }
}
