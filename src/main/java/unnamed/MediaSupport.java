package unnamed;

public final class MediaSupport
{
   /**
    * -1 until first checked, then 1 or 0, cached from then on.
    */
   private static int available;
   private static PlayerFactory player;

   public static boolean isAvailable()
   {
      if (available == -1)
         available = (getPlayerFactory() != null ? 1 : 0);
      return (available == 1);
   }

   public static synchronized PlayerFactory getPlayerFactory()
   {
      if (player != null)
         return player;

      try
      {
         // The media API classes are probed before the implementation is loaded. Any failure
         // leaves player null, so the next call tries again.
         Class.forName("javax.microedition.media.Manager");
         Class.forName("javax.microedition.media.Player");
         Class.forName("javax.microedition.media.PlayerListener");
         player = (PlayerFactory)Class.forName("unnamed.MediaPlayerFactory").newInstance();
         return player;
      }
      catch (Throwable e)
      {
         player = null;
         return null;
      }
   }

   static
   {
      available = -1;
   }
}
