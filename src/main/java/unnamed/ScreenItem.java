package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An entry of a ListScreen, drawn as one row: icon, title (column 0), time or column 1 below it,
 * and the unread count at the right. Picking it calls the list's handleItemSelected.
 */
public abstract class ScreenItem extends FormItem
{
   /** The list may be null for entries not (yet) in a list. */
   public ScreenItem(ListScreen owner)
   {
      super(owner, 0);
   }

   public String getText(int col)
   {
      return "";
   }

   public Image getIcon()
   {
      return null;
   }

   public String getTimeText()
   {
      return null;
   }

   public int getUnreadCount()
   {
      return 0;
   }

   /** Entries that stand for the same thing match; the lists find entries by it. */
   public boolean matches(ScreenItem item)
   {
      return item == this;
   }

   public boolean isFocusable()
   {
      return true;
   }

   public int getRowHeight()
   {
      Image i = getIcon();
      return Math.max(i == null ? 0 : i.getHeight(), FontCache.rowHeight * 2) + 4;
   }

   public void activate()
   {
      if (owner instanceof ListScreen)
         ((ListScreen)owner).handleItemSelected(this);
   }

   public void paint(Graphics g, int x, int y, int clipWidth, int areaHeight, int itemY, boolean focused, int n)
   {
      int left = x + this.x, top = y + itemY, textX = left + 4, right = left + width - 4;
      if (focused)
         paintFocus(g, left, top, width, height);
      Image i = getIcon();
      if (i != null)
      {
         g.drawImage(i, textX, top + (height - i.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
         textX += i.getWidth() + 4;
      }
      g.setFont(FontCache.font);
      int color = focused ? Colors.focusText : Colors.textColor;
      if (getUnreadCount() > 0)
      {
         String count = "(" + getUnreadCount() + ")";
         g.setColor(color);
         g.drawString(count, right, top + 2, Graphics.TOP | Graphics.RIGHT);
         right -= FontCache.font.stringWidth(count) + 4;
      }
      String s = getText(0);
      if (s != null)
         TextRenderer.drawText(g, s, 0, s.length(), textX, top + 2, color, -1, -1, FontCache.font, right - textX);
      s = (getTimeText() != null) ? getTimeText() : getText(1);
      if (s != null)
         TextRenderer.drawText(g, s, 0, s.length(), textX, top + 2 + FontCache.rowHeight,
               focused ? Colors.focusText : Colors.borderColor, -1, -1, FontCache.font, right - textX);
   }
}
