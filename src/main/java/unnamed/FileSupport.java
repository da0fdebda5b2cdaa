/*
 * Detects file connection support and hands out one shared FileHandler, loaded reflectively after
 * probing the API class. isAvailable only checks a system property, and a failed load leaves the
 * handler null, so the next call tries again.
 */
package unnamed;

public final class FileSupport
{
   private static FileHandler fileHandler;

   public static boolean isAvailable()
   {
      return (System.getProperty(
          "microedition.io.file.FileConnection.version") != null);
   }

   public static synchronized FileHandler getFileHandler()
   {
      if (fileHandler != null)
         return fileHandler;

      try
      {
         Class.forName("javax.microedition.io.file.FileConnection");
         fileHandler = (FileHandler)Class.forName("unnamed.FileConnectionHandler").newInstance();
         return fileHandler;
      }
      catch (Throwable e)
      {
         fileHandler = null;
         return null;
      }
   }
}
