package unnamed;

import Main.MORANGE;

/**
 * Named settings: an application property when one is set, else the given default.
 */
public final class Settings
{
   public static String getString(String key, String defaultValue)
   {
      return MORANGE.instance.getProperty(key, defaultValue);
   }
}
