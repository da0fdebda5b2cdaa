/*
 * Tees System.out into a shared log, so tests can wait for lines the app prints. Tests push
 * console commands to the in-process server or hand built packets straight to the receiver. They
 * then check screens, contact status and which receiver threads are alive, counted from stack
 * traces. The kick test restarts the app after each kick, so its steps must stay in order.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;

/** Sysinfo messages, kicks, wrapped packets and the timed reset, through PacketReceiver. */
public class ServerMessagesTest
{
   static final StringBuffer log = new StringBuffer();

   @BeforeClass
   public static void start() throws Exception
   {
      final PrintStream out = System.out;
      // Each byte is appended as a char and also forwarded, so output still reaches the console.
      // Only ASCII text is searched for.
      System.setOut(new PrintStream(new OutputStream() { public void write(int b) { log.append((char)b); out.write(b); } }, true));
      AppHarness.start("alice");
   }

   static Packet packet(int type, byte[] payload) throws IOException
   {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      // A zero byte, the int type, an empty UTF string, a zero byte, the payload length and the
      // payload, all parsed back by Packet.
      d.write(0); d.writeInt(type); d.writeUTF(""); d.write(0); d.writeInt(payload.length); d.write(payload);
      return new Packet(new ByteArrayInputStream(b.toByteArray()));
   }

   /**
    * Counts the threads whose stack holds the frame at any depth. The break counts each thread
    * once.
    */
   static int threads(String frame)
   {
      int n = 0;
      for (StackTraceElement[] s : Thread.getAllStackTraces().values())
         for (StackTraceElement e : s)
            if ((e.getClassName() + "." + e.getMethodName()).equals(frame)) { n++; break; }
      return n;
   }

   @Test
   public void messageScreenOpensAcrossTimedResets() throws Exception
   {
      // A 100 ms timeout makes the timed reset come quickly. The test waits for a "Q1" line in the
      // log and then restores 300000.
      MORANGE.instance.timeout = 100;
      server.Server.console("msg alice Notice | Going down at noon");
      AppHarness.waitFor(() -> "Notice".equals(AppHarness.current().getTitle()), 15000);
      assertEquals("Going down at noon", ((TextItem)((ItemListScreen)AppHarness.current()).items.elementAt(0)).content);
      AppHarness.waitFor(() -> log.indexOf("\nQ1\n") >= 0, 15000);
      MORANGE.instance.timeout = 300000;
   }

   @Test
   public void wrappedPacketsReachTheProcessorOfTheirInnerType() throws Exception
   {
      Vector v = new Vector();
      v.addElement(new Integer(777)); v.addElement(new Byte((byte)3)); v.addElement("777\tDora\t1".getBytes("UTF-8"));
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      new OutgoingMessage().create((byte)1, v).writeTo(b);
      ByteArrayOutputStream w = new ByteArrayOutputStream();
      // The outer packet has type 16. Its payload is the int 14 and then the encoded message as a
      // blob. The receiver hands that message to the processor for type 14, which sets contact
      // 777's status to 1.
      new DataOutputStream(w).writeInt(14);
      StreamUtil.writeBlob(w, b.toByteArray());
      PacketReceiver r = MORANGE.instance.connection.receiver;
      r.onPacket(packet(16, w.toByteArray()));
      assertEquals(1, Navigator.getInstance().getContact(777).status);

      final Vector got = new Vector();
      // A processor registered for type 9 records what it gets. For the type-17 packet,
      // parsePacket read 42 from its stream and processMessage got an empty context.
      r.registerProcessor(9, new PacketProcessor() {
         public Message parsePacket(int t, InputStream in) throws IOException { got.addElement(new Integer(in.read())); return new Message(); }
         public void processMessage(String ctx, Message m) { got.addElement(ctx); }
      });
      r.onPacket(packet(17, new byte[] { 1, 0, 0, 0, 1, 0, 42 }));
      assertEquals("[42, ]", got.toString());
   }

   @Test
   public void kicksLogOutDisconnectOrCountDownAndLogInAgain() throws Exception
   {
      final Connection c = MORANGE.instance.connection;
      // Kick 1 logs out to the home screen with a popup. Contact 102 is set to 0 first, so the
      // last wait sees it set again after restart, with exactly one receiver thread.
      server.Server.console("kick alice 1");
      AppHarness.waitFor(() -> c.status == 0 && AppHarness.current().popup != null, 15000);
      assertSame(MainCanvas.screens.getHome(), AppHarness.current());
      assertEquals("Your account is logged in from another place.", AppHarness.current().popup.text);
      Navigator.getInstance().getContact(102).status = 0;
      MORANGE.instance.restart(true);
      assertEquals(1, c.status);
      AppHarness.waitFor(() -> threads("unnamed.PacketReceiver.run") == 1, 15000);
      AppHarness.waitFor(() -> Navigator.getInstance().getContact(102).status == 1, 15000);

      // Kick 0 disconnects and ends the receiver thread.
      server.Server.console("kick alice 0");
      AppHarness.waitFor(() -> c.status == 0 && threads("unnamed.PacketReceiver.run") == 0, 15000);
      MORANGE.instance.restart(true);

      server.Server.console("kick alice 2");
      // Kick 2 starts a countdown thread whose popup ends in "soon. (N)", with N from 290 to 300.
      // Logging out stops that thread, clears the popup and leaves status 0.
      AppHarness.waitFor(() -> c.status == 0 && threads("unnamed.PacketReceiver$1.run") == 1, 15000);
      AppHarness.waitFor(() -> String.valueOf(AppHarness.current().popup == null ? null : AppHarness.current().popup.text).matches(".*soon\\. \\((29\\d|300)\\)"), 15000);
      MORANGE.instance.state.logout();
      AppHarness.waitFor(() -> threads("unnamed.PacketReceiver$1.run") == 0, 15000);
      assertEquals(0, c.status);
      assertNull(AppHarness.current().popup);
      MORANGE.instance.restart(true);
      assertEquals(1, c.status);
      AppHarness.waitFor(() -> threads("unnamed.PacketReceiver.run") == 1, 15000);
   }
}
