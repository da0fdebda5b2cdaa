package unnamed;

/**
 * The application log: every call writes one line to the standard output.
 */
public final class Logger
{
   public final void print(String s) { System.out.println(s); }

   public final void debug(String s) { System.out.println("D " + s); }

   public final void error(String s) { System.out.println("E " + s); }

   /** The flag asks for the line to be written at once; every line is. */
   public final void write(String s, boolean flush) { System.out.println(s); }

   public final void info(String s, boolean flush) { System.out.println("I " + s); }
}
