package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A body sent in or read from a packet: the type byte, then fields. params holds the fields to
 * write, elements the parsed ones.
 */
public class Message implements Encodable
{
   /** Stand in for a body whose parse failed with an IOException or an Error. */
   public static final Message IO_FAILED = new Message();
   public static final Message ERROR_FAILED = new Message();

   public byte type;
   public Vector params;
   public Vector elements;

   public Message create(byte type, Vector params)
   {
      this.type = type;
      this.params = params;
      return this;
   }

   /**
    * Writes the type byte, then each param as a tag and its value: 'i' int for an Integer, 's' str
    * for a String, 'b' one byte for a Byte, 'd' blob for a byte[].
    */
   public void writeTo(OutputStream out) throws IOException
   {
      out.write(type);
      for (int i = 0; params != null && i < params.size(); i++)
      {
         Object p = params.elementAt(i);
         if (p instanceof Integer)
         {
            out.write('i');
            StreamUtil.writeInt(out, ((Integer)p).intValue());
         }
         else if (p instanceof String)
         {
            out.write('s');
            StreamUtil.writeBytes(out, StringUtil.toBytes((String)p));
         }
         else if (p instanceof Byte)
         {
            out.write('b');
            out.write(((Byte)p).byteValue());
         }
         else
         {
            out.write('d');
            StreamUtil.writeBlob(out, (byte[])p);
         }
      }
   }

   /** Reads the type byte, then tagged elements (as writeTo writes them) to the end of the stream. */
   public Message readFrom(InputStream in) throws IOException
   {
      type = (byte)in.read();
      elements = new Vector();
      for (int tag; (tag = in.read()) >= 0; )
         elements.addElement(readField(in, (char)tag));
      return this;
   }

   protected Object readField(InputStream in, char tag) throws IOException
   {
      switch (tag)
      {
      case 'b':
         return new Byte((byte)in.read());
      case 'i':
         return new Integer(StreamUtil.readInt(in));
      case 's':
         return StringUtil.fromBytes(StreamUtil.readString(in));
      default:
         return StreamUtil.readBlob(in);
      }
   }
}
