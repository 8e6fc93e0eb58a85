package net.robotmedia.billing.d;

import android.app.Activity;

/**
 * Stand-in for the older billing helper library's abstract observer (outside code), made with the
 * activity that it reports to.
 */
public abstract class a_2 implements net.robotmedia.billing.c
{
   public a_2(Activity activity)
   {
   }
}
