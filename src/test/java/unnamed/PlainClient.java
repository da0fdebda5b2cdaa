/*
 * Acts as a second user that talks to the test server over plain HTTP with the project's message
 * codec. Login returns a session id, send posts one framed message, and await polls until a
 * matching packet arrives. ack is updated from each poll reply and sent with the next poll. The
 * static helpers read a chat view's text, check it for images, find a command by label and type a
 * line through the Write box.
 */
package unnamed;

import java.io.*;
import java.net.*;
import java.util.*;

import javax.microedition.lcdui.*;

import Main.MORANGE;

/** A second client speaking the server's HTTP transport with the project's codec, and chat view helpers. */
final class PlainClient
{
   final String sid;
   int ack;

   /**
    * The session id is the body of the /login reply to the user name.
    */
   PlainClient(String user) throws Exception { sid = StringUtil.fromBytes(http("/login", StringUtil.toBytes(user))); }

   static byte[] http(String path, byte[] body) throws Exception
   {
      HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + AppHarness.port + path).openConnection();
      // Setting doOutput and writing a body makes HttpURLConnection send a POST. A null body
      // leaves a GET.
      if (body != null) { c.setDoOutput(true); c.getOutputStream().write(body); }
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // Reads the reply byte by byte until the end of the stream.
      try (InputStream in = c.getInputStream()) { for (int n; (n = in.read()) >= 0; ) b.write(n); }
      return b.toByteArray();
   }

   void send(int type, int op, Object... params) throws Exception
   {
      ByteArrayOutputStream m = new ByteArrayOutputStream(), b = new ByteArrayOutputStream();
      new Message().create((byte) op, new Vector(Arrays.asList(params))).writeTo(m);
      // The frame is the int type, the bytes of an empty string, an int 0, then the encoded
      // message as a blob.
      StreamUtil.writeInt(b, type);
      StreamUtil.writeBytes(b, StringUtil.toBytes(""));
      StreamUtil.writeInt(b, 0);
      StreamUtil.writeBlob(b, m.toByteArray());
      http("/send?s=" + sid, b.toByteArray());
   }

   /** Polls until a packet of this type and opcode, with this second element, arrives; its elements. */
   Vector await(int type, int op, Object second) throws Exception
   {
      for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; )
      {
         // Each poll reply may hold several entries, and each entry is an int ack followed by a
         // packet. Polling goes on for up to 20 s.
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(http("/poll?s=" + sid + "&ack=" + ack, null)));
         while (in.available() > 0)
         {
            ack = in.readInt();
            Packet p = new Packet(in);
            // Type 13 is decoded as a chat room message and others as an outgoing message. Only
            // kind-0 packets whose first int is the type, with the wanted opcode and second
            // element, match.
            Message m = (type == 13 ? new ChatRoomMessage() : new OutgoingMessage()).readFrom(p.stream);
            if (p.getKind() == 0 && p.readInt((byte) 0) == type && m.type == op && second.equals(m.elements.elementAt(1))) return m.elements;
         }
      }
      throw new AssertionError("no packet " + type + "/" + op);
   }

   void logout() throws Exception { http("/logout?s=" + sid, new byte[0]); }

   static String text(Object view)
   {
      StringBuilder b = new StringBuilder();
      for (Object o : ((ItemListScreen) view).items) if (o instanceof TextItem) b.append(((TextItem) o).content).append('\n');
      return b.toString();
   }

   static void seen(Object view, String s) throws Exception { AppHarness.waitFor(() -> text(view).contains(s), 15000); }

   static boolean hasImage(Object view)
   {
      for (Object o : ((ItemListScreen) view).items) if (o instanceof IconItem) return true;
      return false;
   }

   static Command command(ItemListScreen v, String label)
   {
      // Returns null when no label matches, and type then passes that null on to commandAction.
      for (Object c : v.buildCommandList()) if (((Command) c).getLabel().equals(label)) return (Command) c;
      return null;
   }

   /** Write, type the text, OK: as the user sends a line from a chat view. */
   static void type(ItemListScreen v, String s) throws Exception
   {
      v.commandAction(command(v, "Write"), MainCanvas.screens);
      AppHarness.waitFor(() -> MORANGE.instance.display.getCurrent() instanceof TextBox, 15000);
      TextBox t = (TextBox) MORANGE.instance.display.getCurrent();
      t.setString(s);
      // OK is sent with the TextBox as the source, as its own command press would be.
      v.commandAction(ItemListScreen.okCommand, t);
   }

   static byte[] png() throws Exception { return java.nio.file.Files.readAllBytes(new File("src/main/resources/icon.png").toPath()); }
}
