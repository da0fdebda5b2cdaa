package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Something that lives with the application's session: it is told when the program pauses and
 * resumes.
 */
public interface ScreenOwner
{
   Command okCommand = new Command(Strings.get("OK"), Command.OK, 1);

   Command cancelCommand = new Command(Strings.get("Cancel"), Command.CANCEL, 10);

   void onPause();

   void onResume();
}
