package net.robotmedia.billing;

import net.robotmedia.billing.model.Transaction;
import net.robotmedia.billing.request.ResponseCode;

/**
 * Stand-in for the older billing helper library's observer (outside code), under the names the game
 * calls: told of the billing check, of a failed purchase request and of a purchase.
 */
public interface IBillingObserver
{
   void onBillingChecked(boolean supported);

   void onRequestPurchaseResponse(String itemId, ResponseCode response);

   void onPurchaseStateChanged(Transaction purchase);
}
