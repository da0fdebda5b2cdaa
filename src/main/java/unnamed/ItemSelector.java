package unnamed;

/**
 * Activates a tapped item on the UI thread (through Display.callSerially).
 */
public final class ItemSelector implements Runnable
{
   public FormItem item;

   public final void run()
   {
      FormItem i = item;
      item = null;
      if (i != null)
      {
         i.activate();
         MainCanvas.screens.repaint();
      }
   }
}
