package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A setting row showing "label: choice"; FIRE steps to the next choice and reports the change to
 * the owner. key is one of the settings keys ("$:CLOCK", ...), compared by identity.
 */
public class SettingItem extends FormItem {
    public String label;
    public String[] choices;
    public int value;

    public SettingItem(ItemListScreen owner, String key, String label, String[] choices, int value) {
        super(owner, 11);
        this.key = key;
        this.label = label;
        this.choices = choices;
        this.value = value;
    }

    public boolean isFocusable() {
        return true;
    }

    public int getRowHeight() {
        return FontCache.rowHeight + 4;
    }

    public void activate() {
        value = (value + 1) % choices.length;
        owner.onItemChanged(this);
        owner.requestRepaint();
    }

    public void paint(Graphics g, int x, int y, int clipWidth, int areaHeight, int itemY, boolean focused, int n) {
        int left = x + this.x, top = y + itemY;
        if (focused) {
            paintFocus(g, left, top, width, height);
        }
        String s = label + ": " + choices[value];
        TextRenderer.drawText(g, s, 0, s.length(), left + 4, top + 2, focused ? Colors.focusText : Colors.textColor,
                -1, -1, font, width - 8);
    }
}
