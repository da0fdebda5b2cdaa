/*
 * Applies a changed setting item by its key, covering clock, volume, font size and image quality,
 * then repaints the current screen if it is an item list. Other keys and items that are not
 * settings cause no work.
 */
package unnamed;

public final class SettingsChangeHandler extends ItemListScreen
{
   public static SettingsChangeHandler instance = new SettingsChangeHandler();

   public final void onItemChanged(FormItem item)
   {
      if (item instanceof SettingItem)
      {
         // apply settings
         SettingItem setting = (SettingItem)item;

         if (item.key == "$:CLOCK")
         {
            SettingsApplier.applyClock(setting);
         }
         else if (item.key == "$:VOLUME")
         {
            SettingsApplier.applyVolume(setting);
         }
         else if (item.key == "$:FONT_SIZE")
         {
            SettingsApplier.applyFontSize(setting);
         }
         else if (item.key == "$:IMAGE_QUALITY")
         {
            // Image quality is applied only when a WebInterface service is registered, yet the
            // repaint below still runs.
            WebInterface web = (WebInterface)Services.get("WebInterface");
            if (web != null)
               web.applyImageQuality(setting);
         }
         else return; // no screen update

         MainCanvas screen = MainCanvas.screens.current;
         if (screen instanceof ItemListScreen)
            ((ItemListScreen)screen).requestRepaint();
      }
   }
}
