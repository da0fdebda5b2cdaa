package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Something that writes itself to a stream (a StreamPacket payload).
 */
public interface Encodable
{
   void writeTo(OutputStream out) throws IOException;
}
