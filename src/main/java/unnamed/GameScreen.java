package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The one lcdui canvas. It keeps the stack of open screens, paints the current one with its soft
 * keys, popup and loading frames, and hands it the key and pointer events. Keys go through the
 * KeyRepeatThread, which repeats held direction keys.
 */
public final class GameScreen extends Canvas implements CommandListener
{
   private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

   private static FrameTicker ticker;

   /** The current screen. */
   public MainCanvas current;

   /** While set, list items are not redrawn into the offscreen cache. */
   public boolean suppressRedraw;

   private MainCanvas home;
   private final Vector stack = new Vector();
   private final KeyRepeatThread repeater;
   private int loadCount;

   public GameScreen()
   {
      setFullScreenMode(true);
      MainCanvas.width = getWidth();
      MainCanvas.height = getHeight();
      repeater = new KeyRepeatThread(this);
   }

   public static void startLoading(SizedItem item)
   {
      if (ticker == null)
         ticker = FrameTicker.getInstance();
      ticker.addListener(item);
   }

   public static void stopLoading(SizedItem item)
   {
      if (ticker != null)
         ticker.removeListener(item);
   }

   public final MainCanvas getHome()
   {
      if (home == null)
         home = new HomeScreen();
      return home;
   }

   /** Counts the loads running behind other screens; the soft key bar shows them. */
   public final synchronized void setLoading(boolean loading)
   {
      loadCount += loading ? 1 : (loadCount > 0 ? -1 : 0);
      repaint();
   }

   public final int getSoftKeyHeight()
   {
      return MainCanvas.font.getHeight() + 4;
   }

   public final boolean supportsBuffer()
   {
      return true;
   }

   /** Ends the highlight of a new selection: the repaint drops its tooltip. */
   public final void stopBlink()
   {
      repaint();
   }

   public final AppState getAccount()
   {
      return MORANGE.instance.state;
   }

   /**
    * Shows a screen. dir 1 opens it over the current one; 2 (back) and 0 (in place) put it in the
    * current one's place. A screen that is already open comes back and those above it close.
    */
   public final void show(MainCanvas s, int dir)
   {
      if (s == null)
         return;
      MainCanvas old = current;
      synchronized (stack)
      {
         int i = stack.indexOf(s);
         if (i >= 0)
            stack.setSize(i + 1);
         else
         {
            if (dir != 1 && old != home)
               stack.removeElement(old);
            stack.addElement(s);
         }
      }
      s.closing = false;
      current = s;
      if (old != null && old != s)
         old.onHidden();
      if (dir != 0 && s instanceof ItemListScreen)
      {
         ItemListScreen l = (ItemListScreen)s;
         if (l.scrollBar == null)
            l.scrollBar = new ScrollBar(l);
         l.startSlideIn();
      }
      ItemListScreen.drawPending = true;
      s.onShown();
      if (MORANGE.instance.display.getCurrent() != this)
         MORANGE.instance.display.setCurrent(this);
      repaint();
   }

   /** Takes a screen off the stack; if it was current, the one below it (or home) comes back. */
   public final void close(MainCanvas s)
   {
      MainCanvas top;
      synchronized (stack)
      {
         stack.removeElement(s);
         top = stack.isEmpty() ? getHome() : (MainCanvas)stack.lastElement();
      }
      if (current == s)
         show(top, 2);
   }

   protected final void sizeChanged(int w, int h)
   {
      MainCanvas.width = w;
      MainCanvas.height = h;
      if (current instanceof ItemListScreen)
         ((ItemListScreen)current).reinitialize();
   }

   protected final void paint(Graphics g)
   {
      MainCanvas s = current;
      if (s == null)
         return;
      try
      {
         int softHeight = getSoftKeyHeight();
         g.setColor(s.getFillColor());
         g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
         if (s instanceof ItemListScreen)
            ((ItemListScreen)s).onBeforePaint();
         s.paintContent(g);
         if (ticker != null)
            ticker.paint(g);
         Popup p = s.popup;
         if (p != null)
            p.paint(g, MainCanvas.width, MainCanvas.height - softHeight);

         // Soft keys: the menu on the left, back on the right.
         int y = MainCanvas.height - softHeight;
         g.setColor(0x333333);
         g.fillRect(0, y, MainCanvas.width, softHeight);
         g.setColor(0xFFFFFF);
         g.setFont(MainCanvas.font);
         Command back = getBackCommand(s);
         String left = (p != null && p.mode == 3) ? "Select" : (p != null && p.mode != 2) ? "OK" : "Menu";
         String right = (p != null && p.mode == 3) ? "Cancel" : (p != null && p.mode != 2) ? ""
            : (back != null ? back.getLabel() : "Back");
         g.drawString(Strings.get(left), 2, y + 2, Graphics.TOP | Graphics.LEFT);
         g.drawString(Strings.get(right), MainCanvas.width - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
         String middle = (loadCount > 0) ? Strings.get("Loading")
            : SettingsApplier.clock ? TimeFormat.formatTime(System.currentTimeMillis()) : null;
         if (middle != null)
            g.drawString(middle, MainCanvas.width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
      }
      catch (Throwable e)
      {
         MORANGE.instance.log.error("paint: " + e);
      }
   }

   private static Command getBackCommand(MainCanvas s)
   {
      Vector v = s.buildCommandList();
      for (int i = 0; i < v.size(); i++)
      {
         int type = ((Command)v.elementAt(i)).getCommandType();
         if (type == Command.BACK || type == Command.EXIT || type == Command.CANCEL)
            return (Command)v.elementAt(i);
      }
      return null;
   }

   protected final void keyPressed(int keyCode)
   {
      repeater.keyPressed(keyCode);
   }

   protected final void keyReleased(int keyCode)
   {
      repeater.keyReleased(keyCode);
   }

   /** Hands one key press to the popup, the soft keys or the current screen. */
   public final void dispatchKey(int keyCode)
   {
      MainCanvas s = current;
      if (s == null)
         return;
      Popup p = s.popup;
      int action = (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) ? 0 : getGameAction(keyCode);
      if (p != null && p.mode == 3)
      {
         if (action == UP || action == DOWN)
            p.move(action == UP ? -1 : 1);
         else if (action == FIRE || keyCode == SOFT_LEFT)
            s.pickCommand(p.getSelected());
         else if (keyCode == SOFT_RIGHT)
            s.closeDialog();
      }
      else if (p != null && p.mode != 2)
         s.closeDialog();
      else if (keyCode == SOFT_LEFT)
      {
         Vector v = s.buildCommandList();
         if (!v.isEmpty())
            s.showMenu(null, null, v, 0);
      }
      else if (keyCode == SOFT_RIGHT)
      {
         Command back = getBackCommand(s);
         if (back == null)
            s.onExit();
         else
            s.pickCommand(back);
      }
      else
         s.handleKeyEvent(keyCode);
      repaint();
   }

   protected final void pointerPressed(int x, int y)
   {
      MainCanvas s = current;
      if (s == null)
         return;
      Popup p = s.popup;
      if (y >= MainCanvas.height - getSoftKeyHeight())
         dispatchKey(x < MainCanvas.width / 2 ? SOFT_LEFT : SOFT_RIGHT);
      else if (p != null && p.mode == 3)
      {
         int i = p.indexAt(y, MainCanvas.width, MainCanvas.height - getSoftKeyHeight());
         if (i >= 0)
            s.pickCommand((Command)p.commands.elementAt(i));
      }
      else if (p != null && p.mode != 2)
         s.closeDialog();
      else
         s.onPointerPressed(x, y);
      repaint();
   }

   protected final void pointerDragged(int x, int y)
   {
      MainCanvas s = current;
      if (s != null && s.popup == null)
         s.onPointerDragged(x, y);
   }

   protected final void pointerReleased(int x, int y)
   {
      MainCanvas s = current;
      if (s != null && s.popup == null && y < MainCanvas.height - getSoftKeyHeight())
         s.onPointerReleased(x, y);
      repaint();
   }

   /** Commands from items and menus go to the current screen's listener. */
   public final void commandAction(Command c, Displayable d)
   {
      MainCanvas s = current;
      if (s != null && s.listener != null)
         s.listener.commandAction(c, this);
   }
}
