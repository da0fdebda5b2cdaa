package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A button row. It runs its command if it has one, else by kind: 1 closes the screen, 2 opens
 * its url. pos is its place in a run of buttons: 1 first, 2 last, 0 between.
 */
public class CommandItem extends FormItem {
    public Command command;
    public int kind;
    public int pos;
    private String label;

    public CommandItem(ItemListScreen screen, Command command, int pos) {
        super(screen, 10);
        this.command = command;
        this.pos = pos;
        this.label = (command == null) ? "" : command.getLabel();
    }

    public void readFieldValue(byte fieldType, byte[] data) throws IOException {
        switch (fieldType) {
            case 2: kind = StreamUtil.readInt(data); break;
            case 3: label = StringUtil.fromBytes(data); break;
            default: super.readFieldValue(fieldType, data);
        }
    }

    public boolean isFocusable() {
        return true;
    }

    public int getRowHeight() {
        return FontCache.rowHeight + 6;
    }

    public void paint(Graphics g, int x, int y, int clipWidth, int areaHeight, int itemY, boolean focused, int n) {
        int left = x + this.x, top = y + itemY;
        if (focused) {
            paintFocus(g, left + 2, top + 2, width - 4, height - 4);
        }
        g.setColor(Colors.borderColor);
        g.drawRect(left + 2, top + 2, width - 5, height - 5);
        if (pos != 0) {
            // The first button has a line above it, the last one below.
            g.drawLine(left, (pos == 1) ? top : top + height - 1, left + width - 1, (pos == 1) ? top : top + height - 1);
        }
        int w = font.stringWidth(label);
        TextRenderer.drawText(g, label, 0, label.length(), left + Math.max(4, (width - w) / 2), top + 3,
                focused ? Colors.focusText : Colors.textColor, -1, -1, font, width - 8);
    }
}
