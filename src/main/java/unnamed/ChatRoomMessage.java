package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A chat room protocol message (packet type protocolId): opcode byte, then tagged fields.
 */
public final class ChatRoomMessage extends Message
{
   public static final int protocolId = 13;

   /** Tag 'p' is a peer. */
   protected final Object readField(InputStream in, char tag) throws IOException
      { return tag == 'p' ? new ActionList(in) : super.readField(in, tag); }
}
