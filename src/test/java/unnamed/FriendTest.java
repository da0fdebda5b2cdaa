/*
 * Covers friends, packet type 14, with the MIDlet logged in as alice and PlainClient connections
 * as bob and dave. The first test waits for the contact list and watches bob come online. It then
 * opens his chat from the Friends screen, exchanges text and an image both ways and sees him go
 * offline. The second sends a friend request to dave and checks the entry dave receives and the
 * contact alice gains. It then has dave leave and a new dave client send a 14, 2 packet, and
 * checks that the same contact comes online.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.PlainClient.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Friends (packet type 14) through FriendManager, with a second client on the server. */
public class FriendTest
{
   @BeforeClass
   public static void start() throws Exception { AppHarness.start("alice"); }

   @Test
   public void friendTalksAndGoesOffline() throws Exception
   {
      // Waits for contacts 102 and 103 to be loaded, with 103 offline.
      AppHarness.waitFor(() -> Navigator.getInstance().getContact(102) != null && Navigator.getInstance().getContact(103) != null
         && Navigator.getInstance().getContact(103).status == 0, 15000);
      Navigator n = Navigator.getInstance();
      Contact bob = n.getContact(102);
      assertEquals("Bob Stone", bob.name);
      PlainClient b = new PlainClient("bob");
      // Bob's client logging in is expected to flip his contact's status to 1.
      AppHarness.waitFor(() -> bob.status == 1, 15000);
      // Waits for the menu selection to be back at the top, so the four DOWN presses land on the
      // Friends entry.
      AppHarness.waitFor(() -> ((ItemListScreen)AppHarness.current()).selectedIndex == 0, 15000);
      for (int i = 0; i < 4; i++)
         AppHarness.press(Canvas.DOWN);
      AppHarness.press(Canvas.FIRE);
      AppHarness.waitFor(() -> "Friends".equals(AppHarness.current().getTitle()), 15000);
      Vector<String> labels = new Vector<>();
      for (Object o : ((ItemListScreen) AppHarness.current()).items)
         labels.add(((ActionItem) o).label);
      assertTrue(labels.toString(), labels.contains("Bob Stone (online)") && labels.contains("Carol White (offline)"));
      ((ActionItem) ((ItemListScreen) AppHarness.current()).items.elementAt(labels.indexOf("Bob Stone (online)"))).activate();
      AppHarness.waitFor(() -> AppHarness.current() instanceof ChatView, 15000);
      ItemListScreen view = (ItemListScreen) AppHarness.current();
      // Activating a friend opens the view stored on his contact, not a new one.
      assertSame(bob.view, view);
      type(view, "hi bob");
      // Bob awaits a 14, 1 packet with byte 0, which carries text. Element 0 is alice's id 101,
      // and element 2 is the message bytes.
      Vector said = b.await(14, 1, (byte) 0);
      assertEquals(101, said.elementAt(0));
      assertEquals("hi bob", StringUtil.fromBytes((byte[]) said.elementAt(2)));
      // The same packet from bob addressed to 101 delivers text, and 833 with byte 2 delivers an
      // image.
      b.send(14, 1, 101, (byte) 0, StringUtil.toBytes("hi alice"));
      seen(view, "hi alice");
      b.send(14, 1, 101, (byte) 2, png());
      AppHarness.waitFor(() -> hasImage(view), 15000);
      assertTrue(text(view).contains("Bob Stone:"));
      b.logout();
      // Logging bob out sets his status back to 0, and the view then shows him as offline.
      AppHarness.waitFor(() -> bob.status == 0, 15000);
      seen(view, "Bob Stone (offline)");
   }

   @Test
   public void friendRequestAddsThenUpdatesAContact() throws Exception
   {
      PlainClient dave = new PlainClient("dave");
      // The request goes straight to Navigator, with no current screen given.
      Navigator.getInstance().handleRequest(null, "AddFriend?username=dave");
      Vector entry = dave.await(14, 1, (byte) 3);
      // dave receives a byte-3 entry of id, name and status separated by tabs, for alice.
      assertEquals("101\tAlice Green\t1", StringUtil.fromBytes((byte[]) entry.elementAt(2)));
      // The new friend is expected under id 1000.
      AppHarness.waitFor(() -> Navigator.getInstance().getContact(1000) != null, 15000);
      Contact c = Navigator.getInstance().getContact(1000);
      assertEquals("dave", c.name);
      dave.logout();
      AppHarness.waitFor(() -> c.status == 0, 15000);
      // Going offline clears the contact's view.
      assertNull(c.view);
      new PlainClient("dave").send(14, 2, "alice");
      AppHarness.waitFor(() -> c.status == 1, 15000);
      // The packet updates the existing contact object instead of adding another.
      assertSame(c, Navigator.getInstance().getContact(1000));
   }
}
