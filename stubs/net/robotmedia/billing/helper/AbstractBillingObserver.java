package net.robotmedia.billing.helper;

import android.app.Activity;

import net.robotmedia.billing.IBillingObserver;

/**
 * Stand-in for the older billing helper library's abstract observer (outside code), made with the
 * activity that it reports to.
 */
public abstract class AbstractBillingObserver implements IBillingObserver
{
   public AbstractBillingObserver(Activity activity)
   {
   }
}
