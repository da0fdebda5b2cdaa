package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import Main.MORANGE;

/** Job 1: the MIDlet starts, logs in, runs the packet receiver and shows the home screen. */
public class StartTest
{
   @Test
   public void startsConnectedOnTheHomeScreen() throws Exception
   {
      AppHarness.start("alice");
      assertSame(MainCanvas.screens.getHome(), AppHarness.current());
      assertTrue(MORANGE.instance.connection.receiver.running);
      assertEquals(6, ((ItemListScreen)AppHarness.current()).items.size());
   }
}
