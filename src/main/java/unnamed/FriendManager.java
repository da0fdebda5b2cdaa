/*
 * Handles friend packets, which arrive as packet type 14. Construction registers the singleton
 * with the connection's receiver and starts the navigator and chat room manager, and release
 * undoes this. Incoming packets are parsed as OutgoingMessage and, if they match the current
 * screen, are marked read and routed by type: type 1 carries contact data or chat content, and
 * type 9 a status change.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class FriendManager
   implements ScreenOwner, PacketProcessor
{
   public static FriendManager instance;

   private FriendManager()
   {
      instance = this;
      Navigator.init();
      ChatRoomManager.init();
      MORANGE.instance.connection.receiver.registerProcessor(14, this);
   }

   /**
    * Returns the released manager so the caller can still use it as a ScreenOwner.
    * unregisterProcessor drops type 14 only while this instance is the one registered.
    */
   public static ScreenOwner release()
   {
      if (instance == null)
         return null;
      Navigator.shutdown();
      ChatRoomManager.shutdown();
      MORANGE.instance.connection.receiver
         .unregisterProcessor(14, instance);

      ScreenOwner mgr = instance;
      instance = null;
      return mgr;
   }

   public static synchronized FriendManager getInstance()
   {
      if (instance == null)
         new FriendManager();
      return instance;
   }

   public final void onConnect()
   {
      ChatRoomManager.getInstance().announceOnline();
   }

   public final void onDisconnect() { }
   public final void onPause() { }
   public final void onSubtitle(String t) { }
   public final void onResume() { }

   public static void sendFriendMessage(
      byte type, Vector args, String context, int count)
   {
      MORANGE.instance.connection.send(context, 14,
            count, new OutgoingMessage().create(type, args), null);
   }

   public final Message parsePacket(int type, InputStream in)
      throws IOException
   {
      // The packet type is ignored; every friend packet is read as an OutgoingMessage.
      return new OutgoingMessage().readFrom(in);
   }

   /**
    * args holds an Integer jid, a Byte kind and a byte[] payload. A shorter vector throws, and
    * processMessage logs the exception.
    */
   private static void processFriendList(Vector args)
   {
      if (args.isEmpty())
         return;

      // get friend jid
      Navigator nav = Navigator.getInstance();
      int jid = ((Integer)args.elementAt(0)).intValue();
      Contact contact = nav.getContact(jid);

      byte kind = ((Byte)args.elementAt(1)).byteValue();
      byte data[] = (byte [])args.elementAt(2);
      // Kind 3 carries contact details: the decoded payload becomes a contact with status 1, added
      // when the jid is unknown or merged into the existing contact.
      if (kind == 3)
      {
         Contact friend = new Contact(StringUtil.fromBytes(data));
         friend.status = 1;
         if (contact == null)
            nav.addContact(friend);
         else
            contact.update(friend);
         return;
      }

      // Other kinds need a known contact; a chat view is opened if none exists, then text (kind 0)
      // or an image (kind 2) goes into it, and other kinds are dropped.
      if (contact != null)
      {
         ChatInterface chat = (ChatInterface)Services.get("ChatInterface");
         if (chat == null)
            return;
         if (contact.view == null)
            nav.openChat(contact, false);
         if (contact.view != null)
         {
            if (kind == 0)
            {
               String message = StringUtil.fromBytes(data);
               chat.addText(contact.view, message, 0);
            }
            else if (kind == 2)
            {
               Image image = ImageUtil.createImage(data, 0, data.length);
               chat.addImage(contact.view, image, data, true);
            }
         }
      }
   }

   public final void processMessage(String context, Message m)
   {
      if (!StreamUtil.isMatch(m, MainCanvas.screens.current))
         return;
      try
      {
         OutgoingMessage msg = (OutgoingMessage)m;
         // Marking read comes before the switch, so message types other than 1 and 9 are still
         // marked read.
         MORANGE.instance.connection.markRead(context);

         Vector args = msg.elements;
         switch (msg.type)
         {
         case 1:
            processFriendList(args);
            return;

         case 9:
            {
               // Type 9 copies the new status onto the known contact and, when its chat view is
               // open, adds the display name as a line; unknown jids are ignored.
               Contact c = (Contact)args.firstElement();
               Contact old = Navigator.getInstance().getContact(c.jid);
               if (old == null)
                  return;
               old.status = c.status;
               if (old.view == null)
                  return;

               ChatInterface chat = (ChatInterface)Services.get("ChatInterface");
               if (chat == null)
                  return;
               chat.addText(old.view, old.displayName(), 0);
            }
            return;
         }
      }
      catch (Exception e)
      {
         MORANGE.instance.log.print("processFriend: " + e);
      }
   }
}
