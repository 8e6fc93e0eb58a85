package net.robotmedia.billing;

/**
 * Stand-in for the older billing helper library's observer (outside code), under the name the game
 * calls: told of the billing check, of a failed purchase request and of a purchase.
 */
public interface c
{
   void a(boolean billingSupported);

   void a(String productId, net.robotmedia.billing.b_2.e response);

   void a(net.robotmedia.billing.e.b_2 purchase);
}
