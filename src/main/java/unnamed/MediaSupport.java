package unnamed;

public final class MediaSupport
{
   /**
    * -1 until first checked, then 1 or 0, cached from then on.
    */
   private static int available;
   private static PlayerFactory playerFactory;

   public static boolean isAvailable()
   {
      if (available == -1)
         available = (getPlayerFactory() != null ? 1 : 0);
      return (available == 1);
   }

   public static synchronized PlayerFactory getPlayerFactory()
   {
      if (playerFactory != null)
         return playerFactory;

      try
      {
         // The media API classes are probed before the implementation is loaded. Any failure
         // leaves playerFactory null, so the next call tries again.
         Class.forName("javax.microedition.media.Manager");
         Class.forName("javax.microedition.media.Player");
         Class.forName("javax.microedition.media.PlayerListener");
         playerFactory = (PlayerFactory)Class.forName("unnamed.MediaPlayerFactory").newInstance();
         return playerFactory;
      }
      catch (Throwable e)
      {
         playerFactory = null;
         return null;
      }
   }

   static
   {
      available = -1;
   }
}
