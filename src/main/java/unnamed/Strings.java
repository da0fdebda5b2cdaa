package unnamed;

/**
 * The string table. The program carries one language, so a key is its own text.
 */
public final class Strings
{
   public static final String productName = "morange";

   public static String get(String key)
   {
      return key;
   }
}
