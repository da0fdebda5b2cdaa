/*
 * Detects wireless messaging support by loading its API classes and a sender implementation
 * reflectively, sharing one SmsSender. isAvailable caches the first outcome in available (-1
 * unknown, 1 yes, 0 no), so a later successful getSender does not change it.
 */
package unnamed;

public final class SmsSupport
{
   private static SmsSender sender;
   private static int available;
   
   public static boolean isAvailable()
   {
      // first check
      if (available == -1)
         available = (getSender() != null ? 1 : 0);
      return (available == 1);
   }

   public static synchronized SmsSender getSender()
   {
      if (sender != null)
         return sender;

      try
      {
         Class.forName("javax.wireless.messaging.MessageConnection");
         Class.forName("javax.wireless.messaging.MultipartMessage");
         sender = (SmsSender)Class.forName("unnamed.WmaSmsSender").newInstance();
         return sender;
      }
      catch (Throwable e)
      {
         sender = null;
         return null;
      }
   }

   static
   {
      available = -1;
   }
}
