package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a packet of another type (outer type 16): int inner type, then the inner payload as blob.
 */
public final class CodedPacket extends Message
{
   public int innerType;
   private byte[] data;

   public final Message readFrom(InputStream in) throws IOException
   {
      innerType = StreamUtil.readInt(in);
      data = StreamUtil.readBlob(in);
      return this;
   }

   public final InputStream getStream()
      { return new ByteArrayInputStream(data); }
}
