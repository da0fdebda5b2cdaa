package unnamed;

import java.util.Hashtable;

/**
 * Registry of the modules the program looks up by name ("ChatInterface", "WebInterface", ...).
 */
public final class Services
{
   private static final Hashtable modules = new Hashtable();

   public static void register(String name, Object module)
   {
      modules.put(name, module);
   }

   /** Returns null when the module is absent. */
   public static Object get(String name)
   {
      return modules.get(name);
   }
}
