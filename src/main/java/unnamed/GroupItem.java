package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Kind 1 opens a framed block, kind 2 closes it. The items between are indented; an opener with a
 * title can be collapsed. A grid opener lays out its images as a grid.
 */
public class GroupItem extends FormItem {
    public int kind;
    /** 1 collapsed, 2 image grid, 4 fixed cell width. */
    public int flags;
    public String title;
    /** The frame width; the closer copies the opener's. */
    public int extent;
    /** The distance from the opener's top to the closer's top. */
    public int span;

    public GroupItem(ItemListScreen screen) {
        super(screen, 2);
    }

    public void readFieldValue(byte fieldType, byte[] data) throws IOException {
        switch (fieldType) {
            case 2: kind = StreamUtil.readInt(data); break;
            case 3: flags = StreamUtil.readInt(data); break;
            case 4: title = StringUtil.fromBytes(data); break;
            default: super.readFieldValue(fieldType, data);
        }
    }

    public static int getIndent() {
        return 4;
    }

    public boolean isCollapsed() {
        return (flags & 1) != 0;
    }

    public boolean isGridGroup() {
        return (flags & 2) != 0;
    }

    public boolean isFixedWidth() {
        return (flags & 4) != 0;
    }

    public void setExtent(int extent) {
        this.extent = extent;
    }

    public boolean isFocusable() {
        return kind == 1 && !StringUtil.isEmpty(title);
    }

    public int getRowHeight() {
        return (kind == 1 && !StringUtil.isEmpty(title)) ? FontCache.rowHeight + 2 : 2;
    }

    /** The opener moves the row start in by one indent; the closer moves it back. */
    public void layout(int colX, int rowY, int indent, int y, int width) {
        super.layout(colX, rowY, indent, y, width);
        if (kind == 1) {
            extent = width;
            columnEnd = indent + getIndent();
        } else {
            x = indent - getIndent();
            columnEnd = x;
        }
    }

    public void activate() {
        flags ^= 1;
        owner.requestRepaint();
    }

    public void paint(Graphics g, int x, int y, int clipWidth, int areaHeight, int itemY, boolean focused, int n) {
        int left = x + this.x, top = y + itemY;
        g.setColor(Colors.borderColor);
        if (kind == 2) {
            g.drawLine(left, top + 1, left + extent - 1, top + 1);
            return;
        }
        g.drawLine(left, top, left + extent - 1, top);
        if (!isCollapsed()) {
            g.drawLine(left, top, left, top + span + 1);
            g.drawLine(left + extent - 1, top, left + extent - 1, top + span + 1);
        }
        if (!StringUtil.isEmpty(title)) {
            if (focused) {
                paintFocus(g, left, top, extent, height);
            }
            TextRenderer.drawText(g, (isCollapsed() ? "+ " : "- ") + title, 0, title.length() + 2, left + 2, top + 1,
                    focused ? Colors.focusText : Colors.textColor, -1, -1, font, extent - 4);
        }
    }
}
