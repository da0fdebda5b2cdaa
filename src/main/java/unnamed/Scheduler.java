package unnamed;

import java.util.Vector;

/**
 * One worker thread that runs the events scheduled for item hosts, in order. A host scheduled
 * again before its event ran keeps a single event.
 */
public final class Scheduler implements Runnable
{
   private final Vector hosts = new Vector();
   private final Vector data = new Vector();

   public Scheduler()
   {
      new Thread(this).start();
   }

   public final void schedule(ItemHost host, Object extraData)
   {
      schedule(host, extraData, false);
   }

   /** With first set, the event goes ahead of the waiting ones. */
   public final synchronized void schedule(ItemHost host, Object extraData, boolean first)
   {
      int i = hosts.indexOf(host);
      if (i >= 0 && data.elementAt(i) == extraData)
         return;
      hosts.insertElementAt(host, first ? 0 : hosts.size());
      data.insertElementAt(extraData, first ? 0 : data.size());
      notifyAll();
   }

   public final synchronized void cancel(ItemHost host, Object extraData)
   {
      int i;
      while ((i = hosts.indexOf(host)) >= 0 && data.elementAt(i) == extraData)
      {
         hosts.removeElementAt(i);
         data.removeElementAt(i);
      }
   }

   public final void run()
   {
      for (;;)
      {
         ItemHost host;
         Object extraData;
         synchronized (this)
         {
            while (hosts.isEmpty())
            {
               try
               {
                  wait();
               }
               catch (InterruptedException e)
               {
               }
            }
            host = (ItemHost)hosts.elementAt(0);
            extraData = data.elementAt(0);
            hosts.removeElementAt(0);
            data.removeElementAt(0);
         }
         host.onSchedulerEvent(this, extraData);
      }
   }
}
