package unnamed;

import Main.MORANGE;

/**
 * The login state of the application (the account of MainCanvas.screens.getAccount()).
 */
public final class AppState
{
   /** The open reset-password screen, if any. */
   public static ScreenOwner resetScreen;

   /** The screen that must hear of pause and resume. */
   public ScreenOwner currentScreen;

   /** Set while logged in to the server. */
   public String token;

   /** The host to connect through (HTTP gateway), or empty to connect directly. */
   public String getConnectionString()
   {
      return MORANGE.instance.getProperty("GATEWAY", "");
   }

   /** Closes the screens of the session: only the home screen stays. */
   public void clear()
   {
      MainCanvas.screens.show(MainCanvas.screens.getHome(), 2);
   }

   /** Shows text over the current screen until it is replaced. */
   public Notice showNotice(String text, int mode)
   {
      MainCanvas c = MainCanvas.screens.current;
      c.popup = new Popup(text, mode);
      c.repaint();
      return c.popup;
   }

   public void logout()
   {
      token = null;
      MainCanvas.screens.current.hideStatus();
   }
}
