package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A friend protocol message (packet type 14), sent through create and read with readFrom.
 */
public final class OutgoingMessage extends Message
{
   /** Tag 'c' is a contact given as a str entry. */
   protected final Object readField(InputStream in, char tag) throws IOException
      { return tag == 'c' ? new Contact(StringUtil.fromBytes(StreamUtil.readString(in))) : super.readField(in, tag); }
}
