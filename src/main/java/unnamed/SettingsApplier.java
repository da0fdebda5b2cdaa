package unnamed;

import Main.MORANGE;

import java.util.TimerTask;

/**
 * Applies the settings changed on the settings screen.
 */
public final class SettingsApplier
{
   /** Set while the clock shows in the soft key bar. */
   public static boolean clock;

   /** The playback volume, 0 to 100. */
   public static int volume = 100;

   private static TimerTask clockTask;

   /** Choice 1 shows the clock; it is redrawn every 30 seconds. */
   public static synchronized void applyClock(SettingItem s)
   {
      clock = s.value == 1;
      if (clock && clockTask == null)
      {
         clockTask = new TimerTask()
         {
            public final void run()
            {
               MainCanvas.screens.repaint();
            }
         };
         MORANGE.instance.timer.schedule(clockTask, 30000L, 30000L);
      }
      else if (!clock && clockTask != null)
      {
         clockTask.cancel();
         clockTask = null;
      }
   }

   /** Choices 0 to 4 are 0, 25, 50, 75 and 100 percent. */
   public static void applyVolume(SettingItem s)
   {
      volume = s.value * 25;
   }

   /** Choices 0 to 2 are small, medium and large text; every list is laid out again. */
   public static void applyFontSize(SettingItem s)
   {
      FontCache.setSize(s.value);
      MainCanvas.font = FontCache.font;
      ItemListScreen.drawPending = true;
      if (MainCanvas.screens.current instanceof ItemListScreen)
         ((ItemListScreen)MainCanvas.screens.current).reinitialize();
   }
}
