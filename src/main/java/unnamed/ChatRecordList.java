package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class ChatRecordList extends ListScreen
{
   /**
    * Set by the constructor itself; clearInstance() clears it, and getInstance then builds a fresh list.
    */
   public static ChatRecordList instance;

   public static String SAVE_LINES_KEY = "CHAT_SAVE_LINES";
   public static int maxLines;

   private ChatRecordList()
   {
      super(Strings.get("Chat Records"), -1);

      // getInstance discards the result of new and relies on this assignment.
      instance = this;
      focusedItem = null;
   }

   public static void clearInstance()
      { instance = null; }

   public static synchronized ChatRecordList getInstance()
   {
      if (instance == null)
         new ChatRecordList();
      return instance;
   }

   public final ScreenItem createRecord(int id)
      { return new ChatRecord(id); }

   public final boolean handleCommand(Command c)
      { return false; }

   public final void deleteRecord(ScreenItem p, boolean b)
   {
      // Deletes the record from both the store and the list.
      if ((p == null) || !(p instanceof ChatRecord))
         return;
      ChatRecord cr = (ChatRecord)p;
      removeEntry(cr);
      removeItem(cr);
   }

   public final ChatRecord findRecord(String title)
   {
      ChatRecord cr = new ChatRecord(-1);
      cr.title = title;
      return (ChatRecord)findEntry(cr);
   }

   public final void exportRecord(ScreenItem item)
   {
      if (!(item instanceof ChatRecord))
         return;

      ChatRecord cr = (ChatRecord)item;

      loadEntryData(cr);

      ItemListScreen screen = new ItemListScreen(cr.title, null, true);
      screen.setRepaintEnabled(false);

      // The colour carries over: a line with none of the three prefixes keeps the colour of the line
      // before it. Lines before any prefix get 0.
      int color = 0;
      Vector lines = cr.lines;
      for (int i = 0; i < lines.size(); i++)
      {
         String line = (String)lines.elementAt(i);

         if (line.startsWith(TextFormatter.PREFIX_TITLE))
            color = 0x3366FF;
         else if (line.startsWith(TextFormatter.PREFIX_PLAIN))
            color = 0;
         else if (line.startsWith(". "))
            color = 0x008800;

         TextFormatter.addFormatted(screen, "", line, color, color);
      }

      screen.setRepaintEnabled(true);

      // Lines are held only while exporting, and the vector is emptied once the screen is filled.
      cr.clearLines();

      screen.show();
   }

   public final void onShow() { }

   public static void appendLine(ChatBuffer buffer, String line)
   {
      if (buffer == null)
         return;

      Vector pending = buffer.pending;
      // Keeps pending at no more than maxLines after the add. With maxLines 300 and 300 queued,
      // the oldest is dropped first.
      while (pending.size() > (maxLines - 1))
         pending.removeElementAt(0);
      pending.addElement(line);
   }

   public final void saveBuffer(ChatBuffer buffer)
   {
      // On any early return the pending lines stay queued for a later save.
      if (!Config.chatEnabled || (buffer == null))
         return;

      Vector pending = buffer.pending;
      if (pending.isEmpty())
         return;

      ChatInfo room = buffer.room;
      if (room.isClosed())
         return;

      ChatRecord cr = new ChatRecord(-1);
      cr.title = room.getTitle((byte)0);

      // get existing chat record
      ChatRecord oldCR = (ChatRecord)findEntry(cr);
      if (oldCR != null)
      {
         cr = oldCR;
         loadEntryData(cr);
      }

      // drop oldest lines to make room for the pending ones
      Vector lines = cr.lines;
      // With maxLines 300 and 20 pending, lines is cut to 280. If pending exceeds maxLines, every
      // old line goes.
      while (lines.size() > (maxLines - pending.size()))
         lines.removeElementAt(0);

      // append to chat record
      for (int i = 0; i < pending.size(); i++)
         lines.addElement(pending.elementAt(i));

      pending.removeAllElements();

      // update timestamp
      cr.timestamp = System.currentTimeMillis();

      // insert new record or move existing one
      if (oldCR == null)
         registerEntry(cr);
      else
         updateEntry(cr, true);

      // Stored lines are not kept in memory afterwards, as in exportRecord.
      cr.clearLines();
   }

   static
   {
      // A non-numeric stored value makes parseInt throw during class initialisation.
      maxLines = Integer.parseInt(Settings.getString(SAVE_LINES_KEY, "300"));
   }
}
