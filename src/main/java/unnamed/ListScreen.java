package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * A list of entries (ScreenItems). A subclass whose createRecord(int) builds entries keeps them in
 * the record store through RecordDatabase; they are loaded on first use, never by the constructor.
 */
public class ListScreen extends ItemListScreen
{
   public boolean busy;
   public FormItem banner, header, footer;
   public ScreenItem focusedItem;
   /** Commands of a list rank just before this one. */
   public Command priorityBase = backCommand;
   public final Lock updateLock = new Lock();

   private final int storeKey;
   private RecordDatabase db;
   private boolean loaded;
   /** The stored entries, newest first; the store frees the last ones when it is full. */
   private final Vector records = new Vector();
   private final Command deleteCommand = new Command(Strings.get("Delete"), Command.ITEM, 2);
   private final Command exportCommand = new Command(Strings.get("Export"), Command.ITEM, 1);

   /** A lock that its owner thread may take again. */
   public static final class Lock
   {
      private Thread owner;
      private int depth;

      public final synchronized void lock()
      {
         while (owner != null && owner != Thread.currentThread())
         {
            try
            {
               wait();
            }
            catch (InterruptedException e)
            {
            }
         }
         owner = Thread.currentThread();
         depth++;
      }

      public final synchronized void unlock()
      {
         if (owner == Thread.currentThread() && --depth == 0)
         {
            owner = null;
            notifyAll();
         }
      }
   }

   public ListScreen(String title, int storeKey)
   {
      super(title, null, false);
      this.storeKey = storeKey;
   }

   /** Returns the element of v that matches key, or null. */
   public static Object find(Vector v, Object key)
   {
      synchronized (v)
      {
         for (int i = 0; i < v.size(); i++)
         {
            Object e = v.elementAt(i);
            if (e == key || (e instanceof ScreenItem && key instanceof ScreenItem && ((ScreenItem)e).matches((ScreenItem)key)))
               return e;
         }
      }
      return null;
   }

   // Hooks.
   public ScreenItem createRecord(int id)
   {
      return null;
   }

   public void deleteRecord(ScreenItem item, boolean b)
   {
   }

   public void exportRecord(ScreenItem item)
   {
   }

   /** An entry was picked (FIRE or tap). */
   public void handleItemSelected(ScreenItem item)
   {
      exportRecord(item);
   }

   public boolean canRefresh()
   {
      return !busy;
   }

   public void onShow()
   {
      show();
   }

   public void onShown()
   {
      beginLoad();
      super.onShown();
   }

   public void setStatus(String text)
   {
      setSubtitle(text);
   }

   public void onCommandsBuilt(Vector commands)
   {
      if (db != null && getSelectedItem() instanceof ScreenItem)
      {
         addCommand(commands, exportCommand);
         addCommand(commands, deleteCommand);
      }
   }

   public void commandAction(Command c, Displayable d)
   {
      FormItem item = getSelectedItem();
      if (!(item instanceof ScreenItem) || (c != deleteCommand && c != exportCommand))
         super.commandAction(c, d);
      else if (c == deleteCommand)
         deleteRecord((ScreenItem)item, true);
      else
         exportRecord((ScreenItem)item);
   }

   /** Starts applying a load: the status line goes, and the stored entries are loaded once, newest (highest id) first. */
   public final void beginLoad()
   {
      setSubtitle(null);
      synchronized (records)
      {
         if (loaded)
            return;
         loaded = true;
         if (createRecord(-1) == null)
            return;
         busy = true;
         String name = getClass().getName();
         db = new RecordDatabase(name.substring(name.lastIndexOf('.') + 1), Integer.toString(storeKey));
         int[] ids = db.getRecordIds();
         for (int i = 1; i < ids.length; i++)
         {
            for (int j = i; j > 0 && ids[j] > ids[j - 1]; j--)
            {
               int t = ids[j];
               ids[j] = ids[j - 1];
               ids[j - 1] = t;
            }
         }
         for (int i = 0; i < ids.length; i++)
         {
            ScreenItem e = createRecord(ids[i]);
            if (db.loadRecordHeader((DataRecord)e))
            {
               records.addElement(e);
               addItem(e);
            }
         }
         busy = false;
      }
   }

   /** Returns the stored entry that matches e, or null. */
   public final ScreenItem findEntry(ScreenItem e)
   {
      beginLoad();
      return (ScreenItem)find(records, e);
   }

   /** Loads the stored data of e (it is not kept in memory otherwise). */
   public final void loadEntryData(ScreenItem e)
   {
      beginLoad();
      synchronized (records)
      {
         db.loadRecordData((DataRecord)e);
      }
   }

   /** Stores a new entry and lists it first. */
   public final void registerEntry(ScreenItem e)
   {
      beginLoad();
      synchronized (records)
      {
         db.addRecord((DataRecord)e, records);
         records.insertElementAt(e, 0);
         dropFreed();
      }
      insertItem(e, 0);
   }

   /** Stores an entry again; with move set it goes to the top of the list. */
   public final void updateEntry(ScreenItem e, boolean move)
   {
      beginLoad();
      synchronized (records)
      {
         db.updateRecord((DataRecord)e, records);
         records.removeElement(e);
         records.insertElementAt(e, 0);
         dropFreed();
      }
      updateItem(e, move);
   }

   /** Deletes an entry from the store. */
   public final void removeEntry(ScreenItem e)
   {
      beginLoad();
      synchronized (records)
      {
         db.deleteRecord((DataRecord)e);
         records.removeElement(e);
      }
   }

   /** Removes from the list the stored entries that the store freed to make room. */
   private void dropFreed()
   {
      for (int i = items.size() - 1; i >= 0; i--)
      {
         Object o = items.elementAt(i);
         if (o instanceof DataRecord && !records.contains(o))
            removeItem((FormItem)o);
      }
   }

   // The same operations for lists kept in memory.
   public final ScreenItem findItem(ScreenItem e)
   {
      return (ScreenItem)find(items, e);
   }

   public final void addAccount(ScreenItem e)
   {
      addItem(e);
   }

   public final void updateItem(ScreenItem e, boolean move)
   {
      if (move)
      {
         removeItem(e);
         insertItem(e, 0);
      }
      else
         requestRepaint();
   }

   public final void detachItem(ScreenItem e)
   {
      if (focusedItem == e)
         focusedItem = null;
   }

   public final void addPeer(ActionList peer)
   {
      if (findItem(peer) == null)
         addItem(peer);
   }

   public final void removePeer(ListEntry peer)
   {
      removeItem(findItem(peer));
   }
}
