package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box drawn over a screen: an alert (mode 0 closes itself, mode 1 waits for a key), a progress
 * or status line (mode 2) or a menu of commands (mode 3).
 */
public final class Popup implements Notice
{
   public String text;
   public final int mode;
   /** What the popup is about, such as the URL to return to after a download. */
   public Object data;
   public Vector commands;
   public int selected;
   public Object listener;

   public Popup(String text, int mode)
   {
      this.text = text;
      this.mode = mode;
   }

   public final void update(String text)
   {
      this.text = text;
      MainCanvas.screens.repaint();
   }

   /** Moves the menu selection by dir, wrapping around. */
   public final void move(int dir)
   {
      if (commands != null && !commands.isEmpty())
         selected = (selected + dir + commands.size()) % commands.size();
   }

   public final Command getSelected()
   {
      return (commands == null || selected < 0 || selected >= commands.size()) ? null : (Command)commands.elementAt(selected);
   }

   /** Splits text into lines no wider than width, breaking at spaces and newlines. */
   private static Vector wrap(String s, Font f, int width)
   {
      Vector lines = new Vector();
      int start = 0;
      while (s != null && start < s.length())
      {
         int nl = s.indexOf('\n', start);
         int end = (nl < 0) ? s.length() : nl;
         while (end > start + 1 && f.substringWidth(s, start, end - start) > width)
         {
            int sp = s.lastIndexOf(' ', end - 1);
            end = (sp > start) ? sp : end - 1;
         }
         lines.addElement(s.substring(start, end));
         start = end;
         if (start < s.length() && (s.charAt(start) == ' ' || s.charAt(start) == '\n'))
            start++;
      }
      return lines;
   }

   /** The height of the box: rows text lines, then the commands. */
   private int getBoxHeight(Font f, int rows)
   {
      return (rows + (commands == null ? 0 : commands.size())) * f.getHeight() + 8;
   }

   /** Returns the index of the menu command at screen y, or -1. */
   public final int indexAt(int y, int width, int height)
   {
      Font f = MainCanvas.font;
      int rows = wrap(text, f, width - 16).size();
      int top = (height - getBoxHeight(f, rows)) / 2 + 4 + rows * f.getHeight();
      int i = (y - top) / f.getHeight();
      return (y < top || commands == null || i >= commands.size()) ? -1 : i;
   }

   public final void paint(Graphics g, int width, int height)
   {
      Font f = MainCanvas.font;
      Vector lines = wrap(text, f, width - 16);
      int h = getBoxHeight(f, lines.size());
      int top = (height - h) / 2;
      g.setFont(f);
      g.setColor(mode == 3 ? 0xF0F0F0 : 0xFFFFE0);
      g.fillRect(4, top, width - 8, h);
      g.setColor(0x404040);
      g.drawRect(4, top, width - 9, h - 1);
      int y = top + 4;
      for (int i = 0; i < lines.size(); i++, y += f.getHeight())
         g.drawString((String)lines.elementAt(i), 8, y, Graphics.TOP | Graphics.LEFT);
      for (int i = 0; commands != null && i < commands.size(); i++, y += f.getHeight())
      {
         if (i == selected)
         {
            g.setColor(0x3366CC);
            g.fillRect(6, y, width - 12, f.getHeight());
            g.setColor(0xFFFFFF);
         }
         else
            g.setColor(0x000000);
         g.drawString(((Command)commands.elementAt(i)).getLabel(), 10, y, Graphics.TOP | Graphics.LEFT);
      }
   }
}
