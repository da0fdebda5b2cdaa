package unnamed;

/**
 * The stores the program keeps across runs.
 */
public final class Storage
{
   private static HistoryStore history;

   /** The stored history of visited pages. */
   public static synchronized HistoryStore getHistory()
   {
      if (history == null)
         history = new HistoryStore();
      return history;
   }
}
