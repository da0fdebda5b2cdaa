/*
 * Swaps in an in-memory record store manager whose free space is cap minus the store's size, so
 * tests can make a store full at any size. cap is static, and the test that lowers it restores it
 * in finally. The other tests cover cache eviction past a count, clearing stale stores and pending
 * records kept per key.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Header and data stores that free older records when full, cache eviction and clearing, pending records. */
public class StorageTest
{
   static int cap = Integer.MAX_VALUE;

   @BeforeClass
   public static void start() throws Exception
   {
      AppHarness.start("alice");
      ((Common)MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager()
      {
         public int getSizeAvailable(RecordStoreImpl rs)
         {
            // A store whose size cannot be read reports 0 bytes free.
            try { return cap - rs.getSize(); } catch (Exception e) { return 0; }
         }
      });
   }

   static void save(String room, int chars)
   {
      // Opens the room's chat, appends one line of that many 'a' chars and saves the buffer.
      ChatBuffer b = new ChatBuffer((ChatInfo)((ChatInterface)Services.get("ChatInterface")).openChat(room, null));
      ChatRecordList.appendLine(b, new String(new char[chars]).replace('\0', 'a'));
      ChatRecordList.getInstance().saveBuffer(b);
   }

   @Test
   public void fullStoreFreesOlderRecordsThenWarns() throws Exception
   {
      ChatRecordList list = ChatRecordList.getInstance();
      cap = 1500;
      try
      {
         // With cap 1500, three 600-char rooms do not fit. Saving C frees A, and saving B again
         // frees C, leaving one record.
         save("A", 600);
         save("B", 600);
         save("C", 600);
         assertNull(list.findRecord("A"));
         assertNotNull(list.findRecord("C"));
         save("B", 600);
         assertNull(list.findRecord("C"));
         assertEquals(1, list.items.size());

         // clearInstance forces a reload from the store. B then holds 2 lines, one from each save.
         ChatRecordList.clearInstance();
         ChatRecord b = ChatRecordList.getInstance().findRecord("B");
         ChatRecordList.getInstance().loadEntryData(b);
         assertEquals(2, b.lines.size());

         // One 1600-char line exceeds the cap even with the others freed, so a warning popup
         // shows.
         save("D", 1600);
         assertEquals("No more storage space. Please delete some old data.", AppHarness.current().popup.text);
      }
      finally
      {
         cap = Integer.MAX_VALUE;
      }
   }

   @Test
   public void cacheStoresOverLimitAreEvicted() throws Exception
   {
      String[] names = new String[152];
      // 152 entries go into group 0. After eviction, k1 and its store are gone while k2 and its
      // store remain.
      for (int i = 0; i < names.length; i++)
         names[i] = RecordCache.saveData("0", "k" + i, new byte[] { 1 });
      RecordCache.evictForGroup("0");
      assertFalse(RecordCache.hasData("k1"));
      assertTrue(RecordCache.hasData("k2"));
      assertNull(RecordStoreWrapper.read(names[1]));
      assertNotNull(RecordStoreWrapper.read(names[2]));

      // A saved key that is then mapped moves to the other index, so eviction meets it once.
      for (int i = 0; i < names.length; i++)
         RecordCache.addMapping("0", "m" + i, RecordCache.saveData("0", "m" + i, new byte[] { 1 }));
      RecordCache.evictForGroup("0");
      assertFalse(RecordCache.hasData("m1"));
      assertTrue(RecordCache.hasData("m2"));
   }

   @Test
   public void staleStoresAreClearedAtStart() throws Exception
   {
      // Of the group-1 entries, only the touched one survives the clear. The store named "P_x" is
      // removed and the one named "Other" is left.
      String stale = RecordCache.saveData("1", "stale", new byte[] { 1 });
      String kept = RecordCache.saveData("1", "kept", new byte[] { 1 });
      RecordCache.touchEntry("1", "kept", kept);
      RecordStoreWrapper.write("P_x", new byte[] { 1 });
      RecordStoreWrapper.write("Other", new byte[] { 1 });
      RecordCache.clearStores(RecordStore.listRecordStores(), false);
      assertNull(RecordStoreWrapper.read(stale));
      assertNull(RecordStoreWrapper.read("P_x"));
      assertNotNull(RecordStoreWrapper.read(kept));
      assertNotNull(RecordStoreWrapper.read("Other"));
   }

   @Test
   public void pendingRecordsAreKeptPerKey() throws Exception
   {
      PendingDataRecord a = new PendingDataRecord("a"), b = new PendingDataRecord("b");
      // An id from a is absent in b, so b lists no ids and reading it from b throws.
      int id = a.append(new byte[] { 1, 2 });
      assertTrue(a.write(id, new byte[] { 3 }));
      assertArrayEquals(new byte[] { 3 }, a.read(id));
      assertEquals(0, b.getIds().length);
      try
      {
         b.read(id);
         fail();
      }
      catch (Exception expected)
      {
      }
      // Deleting the only record leaves a with no ids.
      assertTrue(a.delete(id));
      assertEquals(0, a.getIds().length);
   }
}
