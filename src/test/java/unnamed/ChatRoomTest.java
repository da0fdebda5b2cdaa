/*
 * Tests chat rooms with the MIDlet logged in as alice and PlainClient connections as other users
 * on the same server. enter hands a tab-separated mochatroom URL to the current screen and waits
 * for a ChatView. The first test has a second client join, send text and an image, receive alice's
 * reply and leave. The second covers the peer list screen, a server notice, an invitation, and a
 * room id with no room behind it.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.PlainClient.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Chat rooms through ChatRoomManager, RefreshScreen and ChatView, with a second client on the server. */
public class ChatRoomTest
{
   @BeforeClass
   public static void start() throws Exception { AppHarness.start("alice"); }

   /**
    * Any screen current at the time must be an ItemListScreen for the cast to succeed.
    */
   static ChatView enter(String params) throws Exception
   {
      ((ItemListScreen) AppHarness.current()).handleUrl(null, "mochatroom:EnterRoom?" + params);
      AppHarness.waitFor(() -> AppHarness.current() instanceof ChatView, 15000);
      return (ChatView) AppHarness.current();
   }

   /**
    * MainCanvas.screens is passed as the displayable, as for commands chosen on the canvas.
    */
   static void close(ChatView v) { v.commandAction(command(v, "Close"), MainCanvas.screens); }

   @Test
   public void twoClientsTalkInARoom() throws Exception
   {
      ChatView v = enter("roomId=1\ttitle=Lobby");
      seen(v, "Users in this chatroom: Alice Green");
      seen(v, "Lobby: 1 online");
      PlainClient bob = new PlainClient("bob");
      // The 13, 9 packet for room 1 is expected to announce bob entering, which the next line
      // checks.
      bob.send(13, 9, 1, "");
      seen(v, "Bob Stone has entered.");
      // With byte 2 set to 0 the payload is text, while 512 sends 2 with PNG bytes, which shows as
      // an image.
      bob.send(13, 12, 1, "", (byte) 0, (byte) 0, StringUtil.toBytes("hi alice"));
      seen(v, "Bob Stone: hi alice");
      bob.send(13, 12, 1, "", (byte) 0, (byte) 2, png());
      AppHarness.waitFor(() -> hasImage(v), 15000);
      type(v, "hi bob");
      // Blocks until bob receives a 13, 17 packet matching "alice"; element 5 holds the message
      // bytes.
      Vector said = bob.await(13, 17, "alice");
      assertEquals("hi bob", StringUtil.fromBytes((byte[]) said.elementAt(5)));
      bob.send(13, 10, 1);
      seen(v, "Bob Stone has left.");
      close(v);
      // Polls the console's who output until the room counts zero members, showing Close left the
      // room on the server.
      AppHarness.waitFor(() -> server.Server.console("who").contains("Lobby: 0"), 15000);
      bob.logout();
   }

   @Test
   public void peerListNoticeInvitationAndRefusal() throws Exception
   {
      ChatView v = enter("roomId=1\ttitle=Lobby");
      seen(v, "Lobby: 1 online");
      PlainClient dave = new PlainClient("dave");
      dave.send(13, 9, 1, "");
      seen(v, "dave has entered.");
      v.handleUrl(null, "mochatroom:ShowPeerList?roomId=1");
      RefreshScreen r = RefreshScreen.getInstance();
      assertSame(r, AppHarness.current());
      AppHarness.waitFor(() -> r.items.size() == 2, 15000);
      // A refresh is expected to post the user list into the room view as well, and to keep two
      // items on this screen.
      r.commandAction(command(r, "Refresh list"), MainCanvas.screens);
      seen(v, "Users in this chatroom: Alice Green, dave\n");
      assertEquals(2, r.request.peers.size());
      assertEquals(2, r.items.size());
      ActionList peer = (ActionList) r.items.elementAt(1);
      assertEquals("dave", peer.getValue((byte) 0));
      // The popup reuses the peer's own actions vector as its commands, the same instance.
      r.handleItemSelected(peer);
      assertSame(peer.actions, r.popup.commands);
      assertEquals("Add friend", ((ActionCommand) peer.actions.elementAt(1)).getLabel());

      server.Server.console("notice 1 Welcome here");
      seen(v, "Welcome here");
      // The invitation moves alice into Tea Room on the server but leaves the refresh screen
      // current.
      server.Server.console("invite alice 2");
      AppHarness.waitFor(() -> server.Server.console("who").contains("Tea Room: 1"), 15000);
      assertSame(r, AppHarness.current());
      ChatView tea = enter("roomId=2\ttitle=Tea Room");
      seen(tea, "Tea Room: 1 online, key needed");
      close(tea);

      // Room id 9 has no room, so the view reports "Chat closed" and offers no Write command.
      ChatView none = enter("roomId=9\ttitle=Nowhere");
      seen(none, "Chat closed");
      assertNull(command(none, "Write"));
      dave.logout();
      seen(v, "dave has left.");
      close(v);
   }
}
