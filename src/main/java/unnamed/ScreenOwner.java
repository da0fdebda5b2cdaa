package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Something that lives with the application's session: it is told when the program pauses and
 * resumes.
 */
public interface ScreenOwner
{
   Command okCommand = ItemListScreen.okCommand;

   Command cancelCommand = ItemListScreen.cancelCommand;

   void onPause();

   void onResume();
}
