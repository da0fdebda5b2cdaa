package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;

import Main.MORANGE;

/**
 * Starts the server replacement and the MIDlet in MicroEmulator (headless) in this JVM, as the
 * README does, against a JAD that points at the server's port.
 */
public final class AppHarness
{
   public static int port;

   public interface Condition { boolean holds() throws Exception; }

   /** Starts the server alone (for tests that talk to it as a second client). */
   public static void startServer() throws Exception
   {
      if (port != 0)
         return;
      try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
      server.Server.start(port, new File("stubs/server/data"));
   }

   /** Starts the server and the MIDlet as USER, and waits until the connection is logged in. */
   public static void start(String user) throws Exception
   {
      startServer();
      File jad = File.createTempFile("morange", ".jad");
      String text = new String(Files.readAllBytes(Paths.get("morange.jad")), "UTF-8")
         .replace("localhost:8180", "localhost:" + port).replace("USER: alice", "USER: " + user);
      try (FileWriter w = new FileWriter(jad)) { w.write(text); }
      File pim = File.createTempFile("pim", ".txt");
      System.setProperty("pim.contacts", pim.getPath());
      org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
         "Main.MORANGE", "--propertiesjad", jad.getPath() });
      waitFor(() -> MORANGE.instance != null && MORANGE.instance.connection != null
         && MORANGE.instance.connection.status == 1, 20000);
   }

   public static void waitFor(Condition c, long ms) throws Exception
   {
      long end = System.currentTimeMillis() + ms;
      while (!c.holds())
      {
         if (System.currentTimeMillis() > end)
            throw new AssertionError("timed out waiting");
         Thread.sleep(50);
      }
   }

   /** Waits until C has held for 250 ms on end (more than 5 polls in a row). */
   public static void waitSettled(Condition c, long ms) throws Exception
   {
      int[] held = { 0 };
      waitFor(() -> (c.holds() ? ++held[0] : (held[0] = 0)) > 5, ms);
   }

   /** Chooses the command LABEL (or List.SELECT_COMMAND for null) on the shown lcdui screen, as its menu does. */
   public static void command(String label) throws Exception
   {
      javax.microedition.lcdui.Displayable d = javax.microedition.lcdui.Display.getDisplay(MORANGE.instance).getCurrent();
      java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
      m.setAccessible(true);
      javax.microedition.lcdui.Command c = javax.microedition.lcdui.List.SELECT_COMMAND;
      for (Object o : (java.util.Vector<?>) m.invoke(d))
         if (((javax.microedition.lcdui.Command) o).getLabel().equals(label))
            c = (javax.microedition.lcdui.Command) o;
      org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
   }

   public static MainCanvas current()
   {
      return MainCanvas.screens.current;
   }

   /** Presses a game action key (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) on the canvas. */
   public static void press(int gameAction)
   {
      MainCanvas.screens.dispatchKey(MainCanvas.screens.getKeyCode(gameAction));
   }
}
