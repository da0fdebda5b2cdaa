package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One relay attribute: key byte and blob value.
 */
public final class Attribute
{
   private final byte key;
   private final byte[] value;

   public Attribute(InputStream in) throws IOException
   {
      key = (byte)in.read();
      value = StreamUtil.readBlob(in);
   }

   /** context is not used by this layout. */
   public final void writeTo(OutputStream out, Object context) throws IOException
   {
      out.write(key);
      StreamUtil.writeBlob(out, value);
   }
}
