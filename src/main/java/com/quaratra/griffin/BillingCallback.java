package com.quaratra.griffin;

import android.app.Activity;

/**
 * Forwards purchase results to PlatformUtils.onPurchaseCompleteCallback; the message strings built
 * here are only assembled, never logged.
 */
public final class BillingCallback extends net.robotmedia.billing.d.a_2{
    public BillingCallback(Activity activity) {
        super(activity);

    }

    @Override
    public void a(boolean billingSupported) {
        String msg = "onBillingChecked: " + billingSupported;

    }

    @Override
    public void a(final String requestId, net.robotmedia.billing.b_2.e responseCode) {
        String msg = "onRequestPurchaseResponse: " + requestId + "/" + responseCode.name();
        final String threadInfo = "*** callback received on: " + Thread.currentThread().toString();

        if (responseCode != net.robotmedia.billing.b_2.e.RESULT_OK) {
            // Any non-OK response is sent on as a CANCELLED order that carries the request id, so
            // the receiver sees one result shape for both cases.
            net.robotmedia.billing.e.b_2 cancel = new net.robotmedia.billing.e.b_2(){{
                g = net.robotmedia.billing.e.b_2.a_2.CANCELLED;
                e = requestId;
            }};
            String errorData = "*** sending user cancel to griffin: " + cancel.a().toString();

                PlatformUtils.onPurchaseCompleteCallback(cancel.a().toString());
        }
    }

    @Override
    public void a(final net.robotmedia.billing.e.b_2 order) {
        String msg = "*** onPurchaseStateChanged: " + order.e + "->" + order.g.name();
        final String threadInfo = "*** callback received on: " + Thread.currentThread().toString();
        final String orderData =
                "*** sending order data to griffin: " + order.a().toString();

            // Every state change, whatever its state, is passed on as the order's JSON.
            PlatformUtils.onPurchaseCompleteCallback(order.a().toString());

    }
}
