/*
 * Runs the address book against a tab-separated contacts file named by the pim.contacts property
 * that AppHarness sets. The test writes two contacts and opens the list from the main menu. It
 * then checks the actions shown for the first contact and that calling hands a tel URL to the
 * platform. It also checks that a confirmed delete rewrites the file, and that with SMS marked
 * unavailable the Send SMS item is absent.
 */
package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The address book read through the PIM stand-in, a contact's actions, delete, SMS only where supported. */
public class ContactsTest
{
   /**
    * Joins each item's label and value as "label=value;"; every item must be an ActionItem or the
    * cast throws.
    */
   static String shown(ItemListScreen s)
   {
      String r = "";
      for (int i = 0; i < s.items.size(); i++)
         r += ((ActionItem)s.items.elementAt(i)).label + "=" + ((ActionItem)s.items.elementAt(i)).value + ";";
      return r;
   }

   @Test
   public void readsContactsAndActsOnOne() throws Exception
   {
      AppHarness.start("alice");
      String pim = System.getProperty("pim.contacts");
      // The rows match what 604 expects: surname, given name, email, then mobile, office and home
      // numbers; Bob has only a mobile.
      Files.write(Paths.get(pim), "Green\tAnn\tann@mail.local\t555-1\t555-2\t555-3\nStone\tBob\t\t555-4\t\t\n".getBytes("UTF-8"));
      Vector asked = new Vector();
      // Every emulator message text is collected, so the platform request for the call shows up
      // here as "URL: tel:555-1".
      org.microemu.app.ui.Message.addListener((level, title, text, e) -> asked.addElement(text));
      // Three DOWN presses from the first menu entry reach the contacts entry; this depends on the
      // menu order.
      for (int i = 0; i < 3; i++)
         AppHarness.press(Canvas.DOWN);
      AppHarness.press(Canvas.FIRE);
      AppHarness.waitFor(() -> AppHarness.current() instanceof ListScreen && ((ListScreen)AppHarness.current()).items.size() == 2, 15000);
      ListScreen list = (ListScreen)AppHarness.current();
      list.handleItemSelected((ScreenItem)list.items.elementAt(0));
      AppHarness.waitFor(() -> AppHarness.current() instanceof ContactScreen, 15000);
      ContactScreen s = (ContactScreen)AppHarness.current();
      assertEquals("Ann Green", s.contact.getText(0));
      assertEquals("Email=ann@mail.local;Call mobile=555-1;Send SMS=555-1;Call office=555-2;Call home=555-3;Edit=;", shown(s));

      // Calling neither opens a popup nor leaves the contact screen.
      s.handleItemAction(s.mobileItem);
      AppHarness.waitFor(() -> asked.toString().contains("URL: tel:555-1"), 15000);
      assertNull(s.popup);
      assertSame(s, AppHarness.current());

      s.handleCommand(s.deleteCommand);
      assertEquals("Confirm to delete?", s.popup.text);
      // FIRE confirms the delete popup.
      AppHarness.press(Canvas.FIRE);
      AppHarness.waitFor(() -> AppHarness.current() == list && list.items.size() == 1, 15000);
      // trim drops Bob's trailing tabs and newline, so the file holding only his row reads
      // "Stone\tBob\t\t555-4".
      assertEquals("Stone\tBob\t\t555-4", new String(Files.readAllBytes(Paths.get(pim)), "UTF-8").trim());

      java.lang.reflect.Field f = SmsSupport.class.getDeclaredField("available");
      f.setAccessible(true);
      // Sets the private static field to 0, which the test expects to mean SMS is unsupported.
      f.setInt(null, 0);
      list.handleItemSelected((ScreenItem)list.items.elementAt(0));
      AppHarness.waitFor(() -> AppHarness.current() instanceof ContactScreen, 15000);
      // Bob has no email, office or home number, and SMS is now off, so only the mobile call and
      // Edit remain.
      assertEquals("Call mobile=555-4;Edit=;", shown((ItemListScreen)AppHarness.current()));
   }
}
