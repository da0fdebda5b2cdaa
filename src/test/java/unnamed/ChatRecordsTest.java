/*
 * Checks chat records through ChatRecordList, with one logged-in MIDlet shared by both tests. The
 * first test enters a room, has the server console post a notice, then leaves. It rebuilds the
 * list to show the room was saved, opens the record to see the line coloured, and deletes it. The
 * second lowers the line cap to 5, appends six lines to a buffer, saves twice and exports the
 * record to check which lines were kept and the colour each prefix gets.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** Chat lines are kept, saved per room, listed after a restart, exported by colour and deleted. */
public class ChatRecordsTest
{
   @BeforeClass
   public static void start() throws Exception
   {
      AppHarness.start("alice");
   }

   /**
    * clearInstance followed by getInstance gives a list that must load again from storage, which
    * is how both tests model a restart.
    */
   static ChatRecordList restartList()
   {
      ChatRecordList.clearInstance();
      return ChatRecordList.getInstance();
   }

   /**
    * Linear search of the screen's items for a TextItem whose content equals the text exactly;
    * returns null when none does.
    */
   static TextItem line(MainCanvas screen, String text)
   {
      for (int i = 0; i < ((ItemListScreen)screen).items.size(); i++)
      {
         Object o = ((ItemListScreen)screen).items.elementAt(i);
         if (o instanceof TextItem && text.equals(((TextItem)o).content))
            return (TextItem)o;
      }
      return null;
   }

   @Test
   public void roomLinesSurviveARestartAndOpeningDeletes() throws Exception
   {
      // Fields in the query part are separated by tabs.
      ChatRoomManager.getInstance().handleUrl("mochatroom:EnterRoom?roomId=1\ttitle=Lobby");
      AppHarness.waitFor(() -> AppHarness.current() instanceof ChatView, 15000);
      MainCanvas chat = AppHarness.current();
      server.Server.console("notice 1 Hello room");
      AppHarness.waitFor(() -> line(chat, "Hello room") != null, 15000);
      // Leaving the chat is expected to save its lines under the room's title, "Lobby".
      chat.onExit();

      ChatRecordList list = restartList();
      list.show();
      AppHarness.waitFor(() -> AppHarness.current() == list && list.findRecord("Lobby") != null, 15000);
      AppHarness.waitFor(() -> list.getSelectedItem() == list.findRecord("Lobby"), 15000);
      AppHarness.press(Canvas.FIRE);
      // The saved notice comes back with a ". " prefix, and 437 expects the colour 0x008800 for
      // it.
      AppHarness.waitFor(() -> AppHarness.current() != list && line(AppHarness.current(), ". Hello room") != null, 15000);
      assertEquals(0x008800, line(AppHarness.current(), ". Hello room").style);

      AppHarness.current().onExit();
      Command delete = null;
      for (Object c : list.buildCommandList())
         if ("Delete".equals(((Command)c).getLabel()))
            delete = (Command)c;
      // Delete is run on the list directly. 446 rebuilds the list to check the record is also gone
      // from storage.
      list.commandAction(delete, null);
      assertNull(list.findRecord("Lobby"));
      assertNull(restartList().findRecord("Lobby"));
   }

   @Test
   public void linesAreCappedAndColouredByPrefix() throws Exception
   {
      // The cap is static, so it is set back to 300 at 462.
      ChatRecordList.maxLines = 5;
      ChatRecordList list = ChatRecordList.getInstance();
      ChatBuffer b = new ChatBuffer((ChatInfo)((ChatInterface)Services.get("ChatInterface")).openChat("Cap", null));
      String[] lines = { "old", "x", "# bob:", "cont", "  me: hi", ". left" };
      for (int i = 0; i < lines.length; i++)
         ChatRecordList.appendLine(b, lines[i]);
      // Six lines under a cap of 5 leave five pending; the oldest, "old", is dropped.
      assertEquals(5, b.pending.size());
      list.saveBuffer(b);
      // The cap also holds across saves: after this second save "x" is gone, as 468 checks.
      ChatRecordList.appendLine(b, "  new");
      list.saveBuffer(b);
      ChatRecordList.maxLines = 300;

      ChatRecordList again = restartList();
      again.exportRecord(again.findRecord("Cap"));
      AppHarness.waitFor(() -> line(AppHarness.current(), "  new") != null, 15000);
      MainCanvas s = AppHarness.current();
      assertNull(line(s, "x"));
      String[] kept = { "# bob:", "cont", "  me: hi", ". left", "  new" };
      // Expected colours: lines starting "# " and the line after them are 0x3366FF, ". " is
      // 0x008800, and lines starting with two spaces are 0.
      int[] colours = { 0x3366FF, 0x3366FF, 0, 0x008800, 0 };
      for (int i = 0; i < kept.length; i++)
         assertEquals(kept[i], colours[i], line(s, kept[i]).style);
   }
}
