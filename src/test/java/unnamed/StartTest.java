/*
 * Starts the app, checks the home screen shows seven items and the receiver is running, then
 * passes one packet to the receiver while System.out is captured. Output is restored in finally,
 * and the log must hold "ServerPing" but not "T=12".
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;

import org.junit.Test;

import Main.MORANGE;

/** The MIDlet starts, logs in, runs the packet receiver and shows the home screen. */
public class StartTest
{
   @Test
   public void startsConnectedOnTheHomeScreenAndLogsServerPings() throws Exception
   {
      AppHarness.start("alice");
      assertSame(MainCanvas.screens.getHome(), AppHarness.current());
      AppHarness.waitFor(() -> MORANGE.instance.connection.receiver.running, 15000);
      assertEquals(7, ((ItemListScreen)AppHarness.current()).items.size());

      PrintStream out = System.out;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      System.setOut(new PrintStream(log, true));
      try
      {
         MORANGE.instance.connection.receiver.onPacket(new Packet(new ByteArrayInputStream(
            new byte[] { 1, 0, 0, 0, 18, 0, 0, 0, 0, 0, 0, 1, 0 })));
      }
      finally
      {
         System.setOut(out);
      }
      assertTrue(log.toString().contains("ServerPing\n"));
      assertFalse(log.toString().contains("T=12"));
   }
}
