package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses and handles the packets of the type it is registered for (PacketReceiver.registerProcessor).
 */
public interface PacketProcessor
{
   Message parsePacket(int packetType, InputStream in) throws IOException;

   void processMessage(String context, Message message);
}
