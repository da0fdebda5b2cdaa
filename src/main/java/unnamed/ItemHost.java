package unnamed;

/**
 * A screen that holds items: item changes reach it, and the Scheduler lays it out.
 */
public interface ItemHost
{
   void requestRepaint();

   void onItemChanged(FormItem source);

   /** Called on the scheduler's thread for each event scheduled for this host. */
   void onSchedulerEvent(Scheduler scheduler, Object extraData);
}
