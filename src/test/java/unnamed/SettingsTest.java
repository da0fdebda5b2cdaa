/*
 * Opens Settings from the sixth home row and presses FIRE on its first four rows in turn, each
 * time checking the static value that row changes. The height of row 0 is recorded before any
 * change. After the font becomes large, the test waits for that row to grow, which shows the
 * screen was laid out again.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/** FIRE on each row of the settings screen applies the setting and lays the screen out again. */
public class SettingsTest
{
   @Test
   public void eachSettingIsAppliedWhenChanged() throws Exception
   {
      AppHarness.start("alice");
      AppHarness.waitFor(() -> ((ItemListScreen)AppHarness.current()).selectedIndex == 0, 15000);
      for (int i = 0; i < 5; i++)
         AppHarness.press(Canvas.DOWN);
      AppHarness.press(Canvas.FIRE);
      AppHarness.waitFor(() -> "Settings".equals(AppHarness.current().getTitle()), 15000);
      ItemListScreen s = (ItemListScreen)AppHarness.current();
      AppHarness.waitFor(() -> s.selectedIndex == 0, 15000);
      FormItem row = (FormItem)s.items.elementAt(0);
      int height = row.height;

      AppHarness.press(Canvas.FIRE);
      assertTrue(SettingsApplier.clock);
      AppHarness.press(Canvas.DOWN);
      AppHarness.press(Canvas.FIRE);
      assertEquals(0, SettingsApplier.volume);
      AppHarness.press(Canvas.DOWN);
      AppHarness.press(Canvas.FIRE);
      assertEquals(Font.SIZE_LARGE, MainCanvas.font.getSize());
      // Layout may happen after the press, so the test polls for the taller row.
      AppHarness.waitFor(() -> row.height > height, 15000);
      AppHarness.press(Canvas.DOWN);
      AppHarness.press(Canvas.FIRE);
      // The fourth row's value and the browser's image quality both become 3.
      assertEquals(3, ((SettingItem)s.items.elementAt(3)).value);
      assertEquals(3, BrowserScreen.imageQuality);
   }
}
