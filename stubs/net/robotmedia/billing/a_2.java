package net.robotmedia.billing;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Stand-in for the older billing helper library's purchase signature check (outside code), under
 * the name the game calls.
 */
public class a_2
{
   /**
    * Checks a purchase's signature: SHA1withRSA with the configured base64 X.509 public key; false
    * on any failure.
    */
   public static boolean b(String signedData, String signature)
   {
      try
      {
         byte[] key = Base64.decode(BillingController.getConfiguration().getPublicKey(), Base64.DEFAULT);
         PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
         Signature verifier = Signature.getInstance("SHA1withRSA");
         verifier.initVerify(publicKey);
         verifier.update(signedData.getBytes("UTF-8"));
         return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
      }
      catch (Exception e)
      {
         return false;
      }
   }
}
