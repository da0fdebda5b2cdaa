package unnamed;

import Main.MORANGE;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every screen. Screens are not lcdui objects: the one canvas, {@link #screens}, paints the
 * current screen and hands it the input. A screen has a header (title bar), a command list and a
 * popup (alert, progress line or menu) drawn over it.
 */
public abstract class MainCanvas
{
   /** The canvas; its field current is the current screen. */
   public static GameScreen screens;

   /** The canvas size. */
   public static int width, height;

   /** The font of headers, popups and page text. */
   public static Font font = Font.getDefaultFont();

   /** One text line: the scroll step and the height of the progress bar. */
   public static int barHeight = font.getHeight();

   /** The last link copied from a link menu. */
   public static String clipboard;

   private static final ActionCommand yesCommand = new ActionCommand(4, Strings.get("Yes"), Command.OK, 1, null);
   private static final Command noCommand = new Command(Strings.get("No"), Command.CANCEL, 2);

   static
   {
      yesCommand.action = 2;
   }

   /** The alert, progress line or menu over this screen, or null. */
   public Popup popup;

   /** Set while the screen is being left. */
   public boolean closing;

   public boolean dialogConfirmed;

   public String referer;

   private String header, subtitle, caption;
   private Image icon;
   CommandListener listener;

   public static int getScrollBarWidth()
   {
      return 3;
   }

   // Hooks the list screen implements.
   public abstract void paintContent(Graphics g);

   public abstract boolean handleKeyEvent(int keyCode);

   public abstract void onPointerPressed(int x, int y);

   public abstract void onPointerDragged(int x, int y);

   public abstract void onPointerReleased(int x, int y);

   public abstract void onShown();

   public abstract Vector buildCommandList();

   public abstract void reset();

   public void onHidden()
   {
   }

   /** Leaves the screen: the screen below it comes back. */
   public void onExit()
   {
      closing = true;
      screens.close(this);
   }

   /** An error is shown as an alert. */
   public void onError(String message)
   {
      showAlert(message, 1);
   }

   public void onPause()
   {
   }

   public void onResume()
   {
   }

   public void setHeader(String text, Image image)
   {
      header = text;
      icon = image;
   }

   public void setTitle(String text)
   {
      header = text;
      invalidate();
   }

   public String getTitle()
   {
      return header;
   }

   public void setTitleIcon(Image image)
   {
      icon = image;
      invalidate();
   }

   public void setIcon(Image image)
   {
      setTitleIcon(image);
   }

   public void setSubtitle(String text)
   {
      subtitle = text;
      invalidate();
   }

   public void setCaption(String text)
   {
      caption = text;
      invalidate();
   }

   public void setListener(CommandListener l)
   {
      listener = l;
   }

   public int getFillColor()
   {
      return 0xFFFFFF;
   }

   public int getTitleHeight()
   {
      if (header == null && caption == null && icon == null && getTitle() == null)
         return 0;
      return Math.max(font.getHeight(), icon == null ? 0 : icon.getHeight()) + 4;
   }

   /** The height of the scroll track: the space between the header and the soft keys. */
   public int getTrackHeight()
   {
      return height - 2 - getTitleHeight() - screens.getSoftKeyHeight();
   }

   public boolean isShown()
   {
      return screens != null && screens.current == this && screens.isShown();
   }

   /** True while this is the current screen, so changes to it are laid out and drawn. */
   public boolean isCurrent()
   {
      return screens != null && screens.current == this;
   }

   public void invalidate()
   {
      if (isShown())
         screens.repaint();
   }

   public void repaint()
   {
      screens.repaint();
   }

   public void refresh()
   {
      onShown();
      invalidate();
   }

   /** Brings this screen up. */
   public void show()
   {
      screens.show(this, 1);
   }

   /** Paints the header, the scroll bar and the margins over the content. */
   public void paintFrame(Graphics g, int left, int right, int topMargin, int bottomMargin)
   {
      int th = getTitleHeight();
      if (topMargin > 0)
      {
         g.setColor(getFillColor());
         g.fillRect(left, th, right - left, topMargin);
      }
      if (bottomMargin > 0)
      {
         g.setColor(getFillColor());
         g.fillRect(left, height - screens.getSoftKeyHeight() - bottomMargin, right - left, bottomMargin);
      }
      if (this instanceof Drawable)
         ScrollBar.paint(g, (Drawable)this, th + 1, getTrackHeight());
      if (th == 0)
         return;
      g.setColor(0x3366CC);
      g.fillRect(left, 0, right - left, th);
      int x = left + 2;
      if (icon != null)
      {
         g.drawImage(icon, x, 2, Graphics.TOP | Graphics.LEFT);
         x += icon.getWidth() + 2;
      }
      String text = (caption != null) ? caption : (header != null) ? header : getTitle();
      if (subtitle != null)
         text = (text == null) ? subtitle : text + " - " + subtitle;
      g.setFont(font);
      g.setColor(0xFFFFFF);
      if (text != null)
         g.drawString(text, x, (th - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
   }

   /** Adds a command to a command list, kept in priority order, once. */
   public void addCommand(Vector commands, Command c)
   {
      if (c == null || commands.contains(c))
         return;
      int i = 0;
      while (i < commands.size() && ((Command)commands.elementAt(i)).getPriority() <= c.getPriority())
         i++;
      commands.insertElementAt(c, i);
   }

   public Vector getCommands()
   {
      return buildCommandList();
   }

   /** The target of commands that items and menus pass on. */
   public GameScreen getDisplay()
   {
      return screens;
   }

   public String getClipboard()
   {
      return clipboard;
   }

   public int mapGameAction(int keyCode)
   {
      return screens.getGameAction(keyCode);
   }

   public void showAlert(String text, int mode)
   {
      final Popup p = popup = new Popup(text, mode);
      if (mode == 0)
      {
         MORANGE.instance.timer.schedule(new TimerTask()
         {
            public final void run()
            {
               if (popup == p)
                  closeDialog();
            }
         }, 2000L);
      }
      repaint();
   }

   /** Shows a menu of commands; the picked one goes to listener, else to this screen's listener. */
   public void showMenu(String title, Object listener, Vector commands, int selected)
   {
      Popup p = new Popup(title, 3);
      p.commands = commands;
      p.selected = selected;
      p.listener = listener;
      for (int i = 0; i < commands.size(); i++)
      {
         if (commands.elementAt(i) instanceof ActionCommand && ((ActionCommand)commands.elementAt(i)).payload instanceof String)
            p.data = ((ActionCommand)commands.elementAt(i)).payload;
      }
      popup = p;
      repaint();
   }

   /** Asks a yes/no question; Yes reaches the screen as an ActionCommand with action 2. */
   public void showPrompt(String text, int mode)
   {
      Vector v = new Vector();
      v.addElement(yesCommand);
      v.addElement(noCommand);
      showMenu(text, null, v, 0);
   }

   /** Runs the command picked from the menu popup. */
   public void pickCommand(Command c)
   {
      Popup p = popup;
      closeDialog();
      if (c == null)
         return;
      if (c == ActionCommand.copyLinkCommand && p != null)
      {
         clipboard = (String)p.data;
         return;
      }
      CommandListener l = (p != null && p.listener instanceof CommandListener) ? (CommandListener)p.listener : listener;
      if (l != null)
         l.commandAction(c, screens);
   }

   public void closeDialog()
   {
      popup = null;
      repaint();
   }

   public void showProgress(String text)
   {
      showProgress(text, null);
   }

   /** Shows a progress line for a request on the given connection. */
   public void showProgress(String text, Object connection)
   {
      popup = new Popup(text, 2);
      repaint();
   }

   /** Shows a progress line and keeps the URL to open afterwards in popup.data. */
   public void showProgressAndOpen(String text, Object connection, String url)
   {
      showProgress(text, connection);
      popup.data = url;
   }

   public void hideProgress()
   {
      if (popup != null && popup.mode == 2)
         closeDialog();
   }

   public void showStatus(String text)
   {
      if (popup != null && popup.mode == 2)
         popup.update(text);
      else
         showProgress(text);
   }

   public void hideStatus()
   {
      hideProgress();
   }

   public void platformRequest(String url)
   {
      try
      {
         MORANGE.instance.platformRequest(url);
      }
      catch (Exception e)
      {
         MORANGE.instance.log.error("platformRequest: " + e);
      }
   }

   public void openInBrowser(String url)
   {
      BrowserScreen.getInstance().openUrl(url, true);
   }
}
