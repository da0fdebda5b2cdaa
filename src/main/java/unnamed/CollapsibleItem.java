package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A titled block whose body (the items that followed it in the page) it lays out and draws
 * inside itself while expanded. FIRE on the title collapses or expands it; UP and DOWN move
 * through the body's links, which FIRE then opens.
 */
public class CollapsibleItem extends FormItem {
    public String title;
    /** 1 opens a block, 2 starts collapsed. */
    public int flags;
    public Vector body;
    public boolean isHead, isTail;

    private boolean collapsed;
    /** The focused body item, or -1 for the title. */
    private int inner = -1;

    public CollapsibleItem(ItemListScreen screen) {
        super(screen, 4);
    }

    public void readFieldValue(byte fieldType, byte[] data) throws IOException {
        switch (fieldType) {
            case 2: title = StringUtil.fromBytes(data); break;
            case 3: flags = StreamUtil.readInt(data); collapsed = startsCollapsed(); break;
            default: super.readFieldValue(fieldType, data);
        }
    }

    /**
     * Whether the list items that follow belong to this item and are shown or hidden with it. Its
     * body is laid out inside the item instead, so the blocks after it stay independent.
     */
    public boolean hasBody() {
        return false;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public boolean opensBlock() {
        return (flags & 1) != 0;
    }

    public boolean startsCollapsed() {
        return (flags & 2) != 0;
    }

    public boolean isFocusable() {
        return true;
    }

    private FormItem bodyItem(int i) {
        return (FormItem) body.elementAt(i);
    }

    public void layout(int colX, int rowY, int indent, int y, int width) {
        layoutIndent = indent;
        int head = FontCache.rowHeight + 4;
        layout(FontCache.font, indent, y, width, head, width);
        if (collapsed || body == null) {
            return;
        }
        // The body flows as in the list, one indent in, below the title.
        int in = indent + GroupItem.getIndent(), bx = in, by = y + head, row = by;
        for (int i = 0; i < body.size(); ++i) {
            FormItem item = bodyItem(i);
            if ((item.attributes & 1) != 0) {
                bx = in;
                row = by;
            }
            item.layout(bx, row, in, by, width - GroupItem.getIndent() * 2);
            bx = item.columnEnd;
            row = item.nextRowY;
            by = item.nextY;
        }
        height = by - y + 2;
        nextRowY = nextY = y + height;
    }

    /** Moves through the focusable body items, scrolling to show the one reached. */
    public int moveFocus(int gameAction, int screenY, int viewHeight, int lineHeight) {
        if (collapsed || body == null || (gameAction != Canvas.UP && gameAction != Canvas.DOWN)) {
            return super.moveFocus(gameAction, screenY, viewHeight, lineHeight);
        }
        int dir = (gameAction == Canvas.DOWN) ? 1 : -1, i = inner + dir;
        while (i >= 0 && i < body.size() && !(bodyItem(i).visible && bodyItem(i).isFocusable())) {
            i += dir;
        }
        if (i >= body.size() || (i < 0 && inner < 0)) {
            inner = -1;
            return super.moveFocus(gameAction, screenY, viewHeight, lineHeight);
        }
        inner = (i < 0) ? -1 : i;
        owner.invalidate();
        int itemTop = screenY + ((inner < 0) ? 0 : bodyItem(inner).top - top);
        int itemBottom = itemTop + ((inner < 0) ? FontCache.rowHeight + 4 : bodyItem(inner).getHeight());
        if (itemBottom > viewHeight) {
            return (dir > 0) ? itemBottom - viewHeight : 0;
        }
        return (itemTop < 0 && dir < 0) ? -itemTop : 0;
    }

    /** A tap inside the open body focuses the body item under it, so that activate opens that item. */
    public boolean contains(int px, int py) {
        if (!super.contains(px, py)) {
            return false;
        }
        inner = -1;
        for (int i = 0; !collapsed && body != null && i < body.size(); ++i) {
            if (bodyItem(i).visible && bodyItem(i).isFocusable() && bodyItem(i).contains(px, py)) {
                inner = i;
            }
        }
        return true;
    }

    public void activate() {
        if (inner >= 0 && !collapsed) {
            bodyItem(inner).activate();
            return;
        }
        collapsed = !collapsed;
        inner = -1;
        owner.requestRepaint();
    }

    public void paint(Graphics g, int x, int y, int clipWidth, int areaHeight, int itemY, boolean focused, int n) {
        int left = x + this.x, top = y + itemY, head = FontCache.rowHeight + 4;
        if (focused && inner < 0) {
            paintFocus(g, left, top, width, head);
        } else {
            g.setColor(Colors.alternateColors[1]);
            g.fillRect(left, top, width, head);
        }
        String s = (collapsed ? "+ " : "- ") + (title == null ? "" : title);
        TextRenderer.drawText(g, s, 0, s.length(), left + 4, top + 2,
                (focused && inner < 0) ? Colors.focusText : Colors.textColor, -1, -1, font, width - 8);
        // A run of blocks shares its frame: each draws its top and sides, the last one the bottom.
        g.setColor(Colors.borderColor);
        g.drawLine(left, top, left + width - 1, top);
        g.drawLine(left, top, left, top + height - 1);
        g.drawLine(left + width - 1, top, left + width - 1, top + height - 1);
        if (isTail) {
            g.drawLine(left, top + height - 1, left + width - 1, top + height - 1);
        }
        if (collapsed || body == null) {
            return;
        }
        for (int i = 0; i < body.size(); ++i) {
            FormItem item = bodyItem(i);
            if (item.visible) {
                item.paint(g, x, y, clipWidth, areaHeight, itemY + item.top - this.top, focused && i == inner, item.layoutIndent);
            }
        }
    }
}
