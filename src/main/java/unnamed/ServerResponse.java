package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The email accounts reply: type byte (6 partial, 8 full list), int count, then the accounts.
 */
public final class ServerResponse extends Message
{
   public Vector accounts;

   public final Message readFrom(InputStream in) throws IOException
   {
      type = (byte)in.read();
      accounts = new Vector();
      for (int n = StreamUtil.readInt(in); n > 0; n--)
         accounts.addElement(new EmailAccount(in));
      return this;
   }
}
