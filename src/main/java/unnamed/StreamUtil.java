package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Field encodings of the wire (big-endian): str = 2-byte length + bytes, blob = 4-byte length +
 * bytes, a property list = count byte + (key byte, blob) entries. Also ids, message checks and two
 * drawing helpers.
 */
public final class StreamUtil
{
   private static int idCounter;

   public static void writeInt(OutputStream out, int v) throws IOException
   {
      out.write(v >>> 24);
      out.write(v >>> 16);
      out.write(v >>> 8);
      out.write(v);
   }

   public static void writeLong(OutputStream out, long v) throws IOException
   {
      writeInt(out, (int)(v >>> 32));
      writeInt(out, (int)v);
   }

   public static void writeBytes(OutputStream out, byte[] b) throws IOException
   {
      out.write(b.length >>> 8);
      out.write(b.length);
      out.write(b);
   }

   public static void writeChunk(OutputStream out, byte[] b) throws IOException
      { writeBytes(out, b); }

   public static void writeBlob(OutputStream out, byte[] b) throws IOException
   {
      writeInt(out, b.length);
      out.write(b);
   }

   public static void writeBlock(OutputStream out, byte[] b) throws IOException
      { writeBlob(out, b); }

   private static int readByte(InputStream in) throws IOException
   {
      int b = in.read();
      if (b < 0)
         throw new EOFException();
      return b;
   }

   private static byte[] readFully(InputStream in, int len) throws IOException
   {
      byte[] b = new byte[len];
      for (int off = 0, n; off < len; off += n)
         if ((n = in.read(b, off, len - off)) < 0)
            throw new EOFException();
      return b;
   }

   public static int readInt(InputStream in) throws IOException
      { return (readByte(in) << 24) | (readByte(in) << 16) | (readByte(in) << 8) | readByte(in); }

   /** The big-endian value of all bytes of a field value. */
   public static int readInt(byte[] b)
      { return (int)readLong(b); }

   public static long readLong(byte[] b)
   {
      long v = 0;
      for (int i = 0; i < b.length; i++)
         v = (v << 8) | (b[i] & 0xFF);
      return v;
   }

   public static byte[] readString(InputStream in) throws IOException
      { return readFully(in, (readByte(in) << 8) | readByte(in)); }

   public static byte[] readBytes(InputStream in) throws IOException
      { return readString(in); }

   public static byte[] readBlob(InputStream in) throws IOException
      { return readFully(in, readInt(in)); }

   public static int readKind(InputStream in) throws IOException
      { return in.read(); }

   /** Skips the flag byte before a payload and returns the rest of the stream. */
   public static InputStream readPayload(InputStream in) throws IOException
   {
      in.read();
      ByteArrayOutputStream rest = new ByteArrayOutputStream();
      for (int b; (b = in.read()) >= 0; )
         rest.write(b);
      return new ByteArrayInputStream(rest.toByteArray());
   }

   public static void readProperties(InputStream in, ItemListScreen screen) throws IOException
   {
      for (int n = readByte(in); n > 0; n--)
         screen.applyProperty((byte)readByte(in), readBlob(in));
   }

   public static void readInto(InputStream in, FormItem item) throws IOException
   {
      for (int n = readByte(in); n > 0; n--)
         item.readFieldValue((byte)readByte(in), readBlob(in));
   }

   public static synchronized String nextId()
      { return Long.toString(System.currentTimeMillis(), 36) + Integer.toString(++idCounter, 36); }

   /** False for a failed parse, or when no screen is there to take the message. */
   public static boolean isMatch(Message m, Object screen)
      { return m != Message.IO_FAILED && m != Message.ERROR_FAILED && screen != null; }

   /** False for a failed parse, or when the session is not logged in. */
   public static boolean isValid(Message m, Connection session)
      { return m != Message.IO_FAILED && m != Message.ERROR_FAILED && session.status == 1; }

   /** dst becomes the elements from..to-1 of src. */
   public static void copyRange(Vector src, int from, int to, Vector dst)
   {
      dst.removeAllElements();
      for (int i = from; i < to; i++)
         dst.addElement(src.elementAt(i));
   }

   public static String arrayItem(String[] a, int i)
      { return a[i]; }

   public static int max(int a, int b)
      { return a > b ? a : b; }

   /** A field box: fill (none if negative), outer border, and a shaded inner line at top/left and bottom/right. */
   public static void drawRow(Graphics g, int x, int y, int w, int h, int fill, int topLeft, int border, int bottomRight)
   {
      if (fill >= 0)
      {
         g.setColor(fill);
         g.fillRect(x, y, w, h);
      }
      g.setColor(border);
      g.drawRect(x, y, w - 1, h - 1);
      g.setColor(topLeft);
      g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
      g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
      g.setColor(bottomRight);
      g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
      g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
   }

   /** A filled box with a border (none if negative) and one shadow ring per colour to its right and below. */
   public static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border, int[] rings)
   {
      g.setColor(fill);
      g.fillRect(x, y, w, h);
      if (border >= 0)
      {
         g.setColor(border);
         g.drawRect(x, y, w - 1, h - 1);
      }
      for (int i = 0; i < rings.length; i++)
      {
         g.setColor(rings[i]);
         g.drawLine(x + w + i, y + i + 1, x + w + i, y + h + i);
         g.drawLine(x + i + 1, y + h + i, x + w + i, y + h + i);
      }
   }
}
