/*
 * Represents one saved chat as a screen item of the chat record list, holding a title, a timestamp
 * and text lines. The record is stored as two byte arrays: getHeader and setHeader carry the
 * title, timestamp and data id, and getData and setData carry a line count followed by each line
 * as UTF. The two arrays are read and written separately, so lines can be cleared after saving
 * while the header stays in use.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ChatRecord extends ScreenItem
   implements DataRecord
{
   /**
    * Header id; it also serves as the data id while dataId is -1.
    */
   public int id;
   /**
    * The data record id; -1 means none of its own, and getDataId then falls back to id.
    */
   private int dataId;

   public long timestamp;

   public String title;

   public Vector lines;

   public ChatRecord(int id)
   {
      // Passing the list here creates the ChatRecordList singleton if none exists yet.
      super(ChatRecordList.getInstance());
      lines = new Vector();
      dataId = -1;
      this.id = id;
   }

   private void addLine(String line)
      { lines.addElement(line); }

   public final void clearLines()
      { lines.removeAllElements(); }


   public final void setHeaderId(int id)
      { this.id = id; }

   public final int getHeaderId()
      { return id; }

   public final void setDataId(int id)
      { dataId = id; }

   /**
    * Example: new ChatRecord(7) returns 7 until setDataId or setHeader stores another id.
    */
   public final int getDataId()
      { return (dataId == -1) ? id : dataId; }


   /**
    * Header layout is a UTF title, a long timestamp and the int data id. Each field is read only while
    * bytes remain, so a title-only header leaves timestamp unchanged. A read error keeps whatever
    * was read before it.
    */
   public final void setHeader(byte[] b)
   {
      if (b == null)
         return;

      DataInputStream dis =
         new DataInputStream(new ByteArrayInputStream(b));
      try
      {
         if (dis.available() > 0)
            title = dis.readUTF();
         if (dis.available() > 0)
            timestamp = dis.readLong();
         if (dis.available() > 0)
            dataId = dis.readInt();
      }
      catch (Exception e)
         { MORANGE.instance.log.print("ChatRecord.setHeaderBytes: " + e); }
   }

   public final byte[] getHeader()
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(out);
      try
      {
         dos.writeUTF(title);
         dos.writeLong(timestamp);
         // The data id is written as stored, so -1 survives a round trip and getDataId keeps
         // falling back to id.
         dos.writeInt(dataId);

         dos.flush();
         dos.close();
      }
      catch (Exception e)
         { MORANGE.instance.log.print("ChatRecord.getHeaderBytes: " + e); }

      return out.toByteArray();
   }


   public final void setData(byte[] b)
   {
      if (b == null)
         return;
      // Lines are cleared before parsing, so an empty array leaves no lines and a read error keeps
      // only the lines read before it.
      clearLines();
      DataInputStream dis =
         new DataInputStream(new ByteArrayInputStream(b));
      try
      {
         if (dis.available() > 0)
         {
            // chat lines
            int count = dis.readInt();
            // A count of 2 reads two strings: the pre-decrement gives 1, then 0, then -1, which
            // stops; a count of zero or less reads none.
            while (--count >= 0)
               addLine(dis.readUTF());
         }
      }
      catch (Exception e)
         { MORANGE.instance.log.print("ChatRecord.setDataBytes: " + e); }
   }

   public final byte[] getData()
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(out);
      try
      {
         // The count goes first so setData knows how many UTF strings follow.
         dos.writeInt(lines.size());
         for (int i = 0; i < lines.size(); i++)
            dos.writeUTF((String)lines.elementAt(i));

         dos.flush();
         dos.close();
      }
      catch (Exception e)
         { MORANGE.instance.log.print("ChatRecord.getDataBytes: " + e); }

      return out.toByteArray();
   }

   public final int getUnreadCount()
      { return 0; }

   public final Image getIcon()
      { return ImageCache.icon; }

   public final String getText(int col)
      { return (col == 0) ? title : ""; }

   public final String getTimeText()
      { return TimeFormat.format(timestamp); }

   public final byte getType()
      { return 1; }

   public final boolean matches(ScreenItem item)
   {
      if (!(item instanceof ChatRecord))
         return false;
      ChatRecord chat = (ChatRecord)item;
      // Records match on title alone; id, timestamp and lines play no part, so a probe record
      // holding only a title can match a stored one.
      return StringUtil.equalsText(chat.title, title, true);
   }
}
