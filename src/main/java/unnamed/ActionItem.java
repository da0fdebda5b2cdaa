package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A row with an icon, a label and (for two-row items) a value, and an optional second icon at the
 * right. Activating it hands it to the screen's handleItemAction.
 */
public class ActionItem extends FormItem {
    public String label, value;
    /** Text rows: 1 (label) or 2 (label and value). */
    public int rows = 1;
    public Image icon, icon2;
    /** The stripe colour the list gives it, or -1. */
    public int color = -1;

    boolean region;
    int srcX, srcY, srcW, srcH;

    public ActionItem(ItemListScreen screen) {
        super(screen, 9);
    }

    public ActionItem(ItemListScreen screen, String label, String value, String hint, int rows, Image icon, Image icon2) {
        this(screen);
        this.label = label;
        this.value = value;
        this.text = hint;
        this.rows = rows;
        this.icon = icon;
        this.icon2 = icon2;
    }

    /** The link the item opens. */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Shows only the region (x, y, w, h) of the icon when useRegion is set. */
    public void setBounds(boolean useRegion, int x, int y, int w, int h) {
        region = useRegion;
        srcX = x;
        srcY = y;
        srcW = w;
        srcH = h;
    }

    public String getText(int col) {
        return (col == 0) ? label : value;
    }

    public Image getIcon() {
        return icon;
    }

    public boolean isFocusable() {
        return true;
    }

    public int getRowHeight() {
        Image i = getIcon();
        return Math.max(i == null ? 0 : region ? srcH : i.getHeight(), FontCache.rowHeight * rows) + 4;
    }

    public void paint(Graphics g, int x, int y, int clipWidth, int areaHeight, int itemY, boolean focused, int n) {
        int left = x + this.x, top = y + itemY;
        if (focused) {
            paintFocus(g, left, top, width, height);
        } else if (color >= 0) {
            g.setColor(color);
            g.fillRect(left, top, width, height);
        }
        int textX = left + 4;
        Image i = getIcon();
        if (i != null) {
            int w = region ? srcW : i.getWidth(), h = region ? srcH : i.getHeight();
            g.drawRegion(i, region ? srcX : 0, region ? srcY : 0, w, h, Sprite.TRANS_NONE,
                    textX, top + (height - h) / 2, Graphics.TOP | Graphics.LEFT);
            textX += w + 4;
        }
        int right = left + width - 2;
        if (icon2 != null) {
            right -= icon2.getWidth();
            g.drawImage(icon2, right, top + (height - icon2.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        int color = focused ? Colors.focusText : Colors.textColor;
        String s = getText(0);
        int ty = top + (height - FontCache.rowHeight * rows) / 2;
        TextRenderer.drawText(g, s, 0, s.length(), textX, ty, color, -1, -1, font, right - textX);
        if (rows > 1 && value != null) {
            TextRenderer.drawText(g, value, 0, value.length(), textX, ty + FontCache.rowHeight,
                    focused ? Colors.focusText : Colors.borderColor, -1, -1, font, right - textX);
        }
    }
}
