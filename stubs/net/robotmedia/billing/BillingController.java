package net.robotmedia.billing;

/**
 * Stand-in for the older billing helper library's configuration holder (outside code): the salt
 * and the public key that purchase signatures are checked with.
 */
public class BillingController
{
   public interface IConfiguration
   {
      byte[] getObfuscationSalt();

      String getPublicKey();
   }

   private static IConfiguration configuration;

   public static void setConfiguration(IConfiguration config)
   {
      configuration = config;
   }

   static IConfiguration getConfiguration()
   {
      return configuration;
   }
}
