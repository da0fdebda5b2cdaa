package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A packet from the server: kind byte, int type, str context, flag byte, blob payload. The header
 * has one field of each kind, index 0.
 */
public final class Packet
{
   private final int kind;
   private final int type;
   private final String context;
   private final boolean flag;
   public final InputStream stream;

   public Packet(InputStream in) throws IOException
   {
      kind = in.read();
      type = StreamUtil.readInt(in);
      context = StringUtil.fromBytes(StreamUtil.readString(in));
      flag = in.read() == 1;
      stream = new ByteArrayInputStream(StreamUtil.readBlob(in));
   }

   /** 0 and 1 are data packets (1 unlogged), 5 a kick. */
   public final int getKind()
      { return kind; }

   /** Kinds from 2 on are meant for the client itself, not for a processor. */
   public final boolean isRequest()
      { return kind >= 2; }

   public final int readInt(byte field)
      { return type; }

   public final String readString(byte field)
      { return context; }

   public final boolean readBool(byte field)
      { return flag; }
}
