/*
 * Checks the email accounts list fed by the server console. A new address is appended, a repeated
 * address renames its entry in place, and unmail removes one. A hand-built response carrying a
 * single account replaces the whole list. Sending an email through EmailController is then
 * expected to bring the server's accounts back in after it.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The accounts list loaded from the server, merged on partial lists, pruned on full lists, a waiting sender woken. */
public class EmailAccountsTest
{
   /**
    * Joins each account as "address=name;" in list order.
    */
   static String shown(ListScreen s)
   {
      String r = "";
      for (int i = 0; i < s.items.size(); i++)
         r += ((EmailAccount)s.items.elementAt(i)).address + "=" + ((EmailAccount)s.items.elementAt(i)).name + ";";
      return r;
   }

   static void await(ListScreen s, String text) throws Exception
   {
      AppHarness.waitFor(() -> shown(s).equals(text), 15000);
   }

   @Test
   public void listsMergesAndPrunesAccounts() throws Exception
   {
      AppHarness.start("alice");
      // Two DOWN presses and FIRE open the accounts screen from the main menu.
      AppHarness.press(Canvas.DOWN);
      AppHarness.press(Canvas.DOWN);
      AppHarness.press(Canvas.FIRE);
      EmailAccountsScreen s = EmailAccountsScreen.instance;
      assertSame(s, AppHarness.current());
      await(s, "alice@mail.local=imap.mail.local;green@web.local=pop.web.local;");
      server.Server.console("mail alice new@x.local New Box");
      await(s, "alice@mail.local=imap.mail.local;green@web.local=pop.web.local;new@x.local=New Box;");
      // The same address with a new name replaces the name rather than adding a second entry.
      server.Server.console("mail alice new@x.local Renamed");
      await(s, "alice@mail.local=imap.mail.local;green@web.local=pop.web.local;new@x.local=Renamed;");
      server.Server.console("unmail alice green@web.local");
      await(s, "alice@mail.local=imap.mail.local;new@x.local=Renamed;");

      // The bytes follow the order ServerResponse.readFrom reads them, with a count of 1 followed
      // by one address and name.
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      d.write(8);
      d.writeInt(1);
      d.writeUTF("x@y.local");
      d.writeUTF("X");
      d.write(0);
      s.processEmailAccount((ServerResponse)new ServerResponse().readFrom(new ByteArrayInputStream(b.toByteArray())), null);
      assertEquals("x@y.local=X;", shown(s));

      EmailController.getInstance().startRequest("bob@mail.local", null, null, null, null, null, true);
      // OK confirms the send started above with no account details.
      EmailController.getInstance().commandAction(ItemListScreen.okCommand, null);
      AppHarness.waitFor(() -> AppHarness.current().popup != null, 15000);
      assertEquals("Email sent.", AppHarness.current().popup.text);
      await(s, "x@y.local=X;alice@mail.local=imap.mail.local;");
   }
}
