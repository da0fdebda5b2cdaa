package unnamed;

import Main.MORANGE;

/**
 * Switches read from the application properties at start.
 */
public final class Config
{
   /** Chat lines are saved into the chat records unless CHAT_SAVE is "0". */
   public static boolean chatEnabled = !"0".equals(MORANGE.instance.getProperty("CHAT_SAVE", "1"));
}
