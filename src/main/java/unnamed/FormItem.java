package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One element of an ItemListScreen. Layout places it in content coordinates (x, top); a plain
 * FormItem takes a row of its own. The int given to the constructor is the item's type code in
 * the page stream (see read).
 */
public class FormItem {
    public static final int DEFAULT_STYLE = -1;

    /** Set by cancelLoad; the item being laid out stops its work at the next step. */
    static volatile boolean cancelled;
    static volatile int loadCount;

    public ItemListScreen owner;
    public int type;
    public boolean visible = true;
    public int x, top, columnEnd, nextRowY, nextY;
    public int attributes, layoutIndent, state;
    public int style = DEFAULT_STYLE;
    public String text, url, target, referer, key, name, altAnchor;
    public Font font = FontCache.font;
    protected int width, height;
    private String anchor;

    public FormItem(ItemListScreen screen, int type) {
        this.owner = screen;
        this.type = type;
    }

    /**
     * Reads one item: a type byte, then its field list. Returns null for an unknown type, whose
     * fields are skipped.
     */
    public static FormItem read(ItemListScreen screen, InputStream in) throws IOException {
        int type = in.read();
        FormItem item;
        switch (type) {
            case -1:
                throw new EOFException();
            case 1:
                item = new TextItem(screen, "", 0);
                break;
            case 2:
                item = new GroupItem(screen);
                break;
            case 3:
                return new TextValueItem(screen, in);
            case 4:
                item = new CollapsibleItem(screen);
                break;
            case 5:
                item = new IconItem(screen);
                break;
            case 6:
                item = new NoteItem(screen);
                break;
            case 7:
                item = new MarkerItem(screen, 0);
                break;
            case 8:
                item = new TextInput(screen, null, null, null, 4096, 0, false, -1);
                break;
            case 10:
                item = new CommandItem(screen, null, 0);
                break;
            default:
                StreamUtil.readInto(in, new FormItem(screen, type));
                return null;
        }
        StreamUtil.readInto(in, item);
        return item;
    }

    public static void cancelLoad() {
        cancelled = true;
    }

    /** The work units of the current item's layout done so far. */
    public static int getLoadCount() {
        return loadCount;
    }

    /** The fields every item reads (keys 1 and 9-17); the subclasses read 2-8. */
    public void readFieldValue(byte fieldType, byte[] data) throws IOException {
        switch (fieldType) {
            case 1: setName(StringUtil.fromBytes(data)); break;
            case 9: setId(StringUtil.fromBytes(data)); break;
            case 10: altAnchor = StringUtil.fromBytes(data); break;
            case 11: url = StringUtil.fromBytes(data); break;
            case 12: target = StringUtil.fromBytes(data); break;
            case 13: text = StringUtil.fromBytes(data); break;
            case 14: attributes = StreamUtil.readInt(data); break;
            case 15: setStyle(StreamUtil.readInt(data)); break;
            case 16: key = StringUtil.fromBytes(data).intern(); break;
            case 17: state = StreamUtil.readInt(data); break;
            default: break;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The value a form sends for this item, or null if it is not a field. */
    public String getValueString() {
        return null;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setId(String id) {
        anchor = id;
    }

    public String getAnchor() {
        return anchor;
    }

    public void setHidden(boolean hidden, boolean repaint) {
        visible = !hidden;
        if (repaint) {
            owner.requestRepaint();
        }
    }

    public int getWorkUnits() {
        return 1;
    }

    /** The height of the item's own row. */
    public int getRowHeight() {
        return FontCache.rowHeight;
    }

    public int getHeight() {
        return height;
    }

    public boolean isFocusable() {
        return !StringUtil.isEmpty(url);
    }

    /**
     * Places the item in the flow. colX and rowY are the free x and the top of the current row,
     * y the bottom of the content so far; the item then sets columnEnd and nextRowY (the next x and
     * row top) and nextY. This form starts a row of its own at the indent.
     */
    public void layout(int colX, int rowY, int indent, int y, int width) {
        layoutIndent = indent;
        layout(FontCache.font, indent, y, width, getRowHeight(), width);
    }

    public void layout(Font font, int x, int y, int width, int height, int itemWidth) {
        this.font = font;
        this.x = x;
        this.top = y;
        this.width = width;
        this.height = height;
        columnEnd = x;
        nextRowY = nextY = y + height;
    }

    /**
     * Draws the item; its content position is (x + this.x, y + itemY) on screen. n is the indent
     * the item was laid out with.
     */
    public void paint(Graphics g, int x, int y, int clipWidth, int areaHeight, int itemY, boolean focused, int n) {
    }

    /** Draws the focus box of a block item. */
    protected static void paintFocus(Graphics g, int x, int y, int w, int h) {
        g.setColor(Colors.focusBg);
        g.fillRect(x, y, w, h);
        g.setColor(Colors.focusBorder);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * A key inside a selected item: the pixels to scroll while the item runs past the view edge
     * being moved toward, else -1 (select another item).
     */
    public int moveFocus(int gameAction, int screenY, int viewHeight, int lineHeight) {
        if (gameAction == Canvas.DOWN && screenY + height > viewHeight) {
            return lineHeight;
        }
        if (gameAction == Canvas.UP && screenY < 0) {
            return lineHeight;
        }
        return -1;
    }

    public void activate() {
        owner.handleItemAction(this);
    }

    /** x is a screen x (content x + 1), y a content y. */
    public boolean contains(int px, int py) {
        return py >= top && py < top + height && px > x && px <= x + width;
    }
}
