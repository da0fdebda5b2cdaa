package Main;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.AppState;
import unnamed.BrowserScreen;
import unnamed.CacheIndex;
import unnamed.ChatView;
import unnamed.Connection;
import unnamed.ContactBook;
import unnamed.EmailController;
import unnamed.FriendManager;
import unnamed.GameScreen;
import unnamed.ImageCache;
import unnamed.Logger;
import unnamed.MainCanvas;
import unnamed.RecordCache;
import unnamed.Services;

/**
 * The MIDlet. startApp sets instance before any other class loads, builds the canvas, the
 * connection and the modules, shows the home screen and logs in to the server.
 */
public final class MORANGE extends MIDlet
{
   public static MORANGE instance;

   public Timer timer;
   public Logger log;
   public Connection connection;
   public Display display;
   public AppState state;
   public String userAgent, userId, profileUrl, vendorId, version, platform;
   public Image loadingIcon;
   /** The connection is reset every timeout ms. */
   public int timeout;

   protected final void startApp()
   {
      if (instance != null)
      {
         if (state.currentScreen != null)
            state.currentScreen.onResume();
         if (FriendManager.instance != null)
            FriendManager.instance.onResume();
         display.setCurrent(MainCanvas.screens);
         return;
      }
      instance = this;
      timer = new Timer();
      log = new Logger();
      state = new AppState();
      display = Display.getDisplay(this);
      userId = getProperty("USER", "");
      profileUrl = getProperty("PROFILE", "");
      vendorId = getAppProperty("MIDlet-Vendor");
      version = getAppProperty("MIDlet-Version");
      platform = System.getProperty("microedition.platform");
      userAgent = getProperty("UA", "morange/" + version + " (" + platform + ")");
      timeout = Integer.parseInt(getProperty("TIMEOUT", "300000"));

      MainCanvas.screens = new GameScreen();
      loadingIcon = ImageCache.frames[0];
      connection = new Connection(getProperty("SERVER", ""));
      Services.register("ChatInterface", new ChatView());
      Services.register("WebInterface", BrowserScreen.getInstance());
      Services.register("EmailInterface", EmailController.getInstance());
      Services.register("ContactInterface", new ContactBook());
      MainCanvas.screens.show(MainCanvas.screens.getHome(), 1);

      new Thread()
      {
         public final void run()
         {
            CacheIndex.getInstance();
            try
            {
               RecordCache.clearStores(RecordStore.listRecordStores(), false);
            }
            catch (Exception e)
            {
               log.error("clearStores: " + e);
            }
            login();
         }
      }.start();
   }

   private void login()
   {
      connection.open();
      state.token = (connection.status == 1) ? userId : null;
      FriendManager.getInstance();
      FriendManager.instance.onConnect();
   }

   protected final void pauseApp()
   {
      if (state.currentScreen != null)
         state.currentScreen.onPause();
      if (FriendManager.instance != null)
         FriendManager.instance.onPause();
   }

   protected final void destroyApp(boolean unconditional)
   {
      connection.disconnect();
   }

   public final Display getDisplay()
   {
      return display;
   }

   public final String getUserName()
   {
      return userId;
   }

   /** An application property, or def when the JAD does not set it. */
   public final String getProperty(String key, String def)
   {
      String value = getAppProperty(key);
      return (value == null) ? def : value;
   }

   /** True when the program runs inside a frame (FRAMED=1): loading frames are then centred. */
   public final boolean isFramed()
   {
      return "1".equals(getProperty("FRAMED", "0"));
   }

   public final boolean isDebug()
   {
      return "1".equals(getProperty("DEBUG", "0"));
   }

   public final void onUrlOpened(String url)
   {
      log.print("URL: " + url);
   }

   /** Logs in again (after a logout); the stopped receiver is given a second to end. The one caller passes true. */
   public final void restart(boolean login)
   {
      connection.receiver.stop();
      try
      {
         Thread.sleep(1000L);
      }
      catch (InterruptedException e)
      {
      }
      login();
   }

   /** The user name as the server expects it: trimmed, lower case. */
   public static String prepareUsername(String name)
   {
      return (name == null) ? "" : name.trim().toLowerCase();
   }
}
