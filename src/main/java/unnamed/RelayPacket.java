/*
 * Reads and writes a relay message: a type byte followed by a body whose layout depends on the
 * type. readFrom fills elements per type, and writeTo encodes params.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class RelayPacket extends Message
{
   public final Message readFrom(InputStream in)
      throws IOException
   {
      // At end of stream read returns -1, so type becomes -1, no case matches and elements stays
      // empty.
      type = (byte)in.read();

      // process relay packet content
      elements = new Vector();
      switch (type)
      {
         case 1:
         {
            elements.addElement(new Attribute(in));
            elements.addElement(new Attribute(in));
            String name = StringUtil.fromBytes(StreamUtil.readBytes(in));
            elements.addElement(name);
            break;
         }
         case 10:
         {
            // Type 10 wraps its header in an Envelope, while type 4 stores the bare attribute;
            // both end with one flag byte stored as a Byte.
            Attribute header = new Attribute(in);
            elements.addElement(new Envelope(header));
            elements.addElement(new Byte((byte)in.read()));
            break;
         }
         case 2:
         case 3:
         case 6:
         case 7:
         {
            // Reads attributes until no more bytes are available.
            while (in.available() > 0)
               elements.addElement(new Attribute(in));
            break;
         }
         case 4:
         {
            Attribute header = new Attribute(in);
            elements.addElement(header);
            elements.addElement(new Byte((byte)in.read()));
            break;
         }
         case 12:
         case 13:
         {
            // Types 12 and 13 discard their body; unknown types leave their bytes unread.
            in.skip(in.available()); // ignore data
            break;
         }
      }
      return this;
   }

   /**
    * Writes from params, not elements, so the written layout differs from what readFrom
    * parses. Types 2, 3, 4, 5 and 11 send only the envelope's inner attribute. Type 6 and unknown
    * types write just the type byte.
    */
   public final void writeTo(OutputStream out)
      throws IOException
   {
      out.write(type);
      switch (type)
      {
         case 1:
         {
            Attribute attr = (Attribute)params.elementAt(0);
            attr.writeTo(out, null);
            // This local named type shadows the field, which was already written as the first
            // byte.
            Attribute type = (Attribute)params.elementAt(1);
            type.writeTo(out, null);
            StreamUtil.writeChunk(out,
               StringUtil.toBytes((String)params.elementAt(2)));
            break;
         }
         default:
            break;
         case 2:
         case 3:
         case 5:
         case 4:
         case 11:
         {
            Envelope env = (Envelope)params.elementAt(0);
            env.inner.writeTo(out, null);
            break;
         }
         case 6:
            break;
         case 12:
         case 13:
         {
            // Types 12 and 13 follow the inner attribute with the bytes of the second param.
            Envelope env = (Envelope)params.elementAt(0);
            env.inner.writeTo(out, null);
            StreamUtil.writeBytes(out,
               StringUtil.toBytes((String)params.elementAt(1)));
            break;
         }
      }
   }
}
