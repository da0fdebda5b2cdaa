package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text that flows inline with the items before and after it and wraps at the view width. With a
 * url it is a link. style is the text colour (below 0: the default colour).
 */
public class TextItem extends FormItem {
    /** Characters per work unit of layout. */
    private static final int CHARS_PER_UNIT = 64;

    public String content;
    public boolean separate;
    /** A minimum width in pixels for a one-line item, or -1. */
    public int minWidth = -1;
    /** The x where the text starts (its first line). */
    public int anchorX;

    private int[] starts = new int[4], ends = new int[4];
    private int lineCount;
    /** Extra space above the second line when the first line sits in a taller row. */
    private int gap;

    public TextItem(ItemListScreen screen, String text, int attributes) {
        this(screen, text, -1, -1, attributes, DEFAULT_STYLE, -1, null, false);
    }

    public TextItem(ItemListScreen screen, String text, int start, int end) {
        this(screen, text, start, end, 0, DEFAULT_STYLE, -1, null, false);
    }

    public TextItem(ItemListScreen screen, String text, int attributes, int style, int width) {
        this(screen, text, -1, -1, attributes, style, width, null, false);
    }

    public TextItem(ItemListScreen screen, String text, int start, int end, int attributes, int style, int width, String url) {
        this(screen, text, start, end, attributes, style, width, url, false);
    }

    /** text[start, end) is shown; -1, -1 means all of it. outgoing is not used by text items. */
    public TextItem(ItemListScreen screen, String text, int start, int end, int attributes, int style, int width,
            String url, boolean outgoing) {
        super(screen, 1);
        this.content = (start < 0) ? text : text.substring(start, end);
        this.attributes = attributes;
        this.style = style;
        this.minWidth = width;
        this.url = url;
    }

    public void setText(String text) {
        content = text;
    }

    public void readFieldValue(byte fieldType, byte[] data) throws IOException {
        switch (fieldType) {
            case 2: content = StringUtil.fromBytes(data); break;
            case 3: separate = StreamUtil.readInt(data) != 0; break;
            case 4: minWidth = StreamUtil.readInt(data); break;
            default: super.readFieldValue(fieldType, data);
        }
    }

    public int getWorkUnits() {
        return 1 + (content == null ? 0 : content.length() / CHARS_PER_UNIT);
    }

    /** The end of the longest piece of s from pos that fits in avail: at a space or line break. */
    private static int fit(String s, int pos, int avail, Font f) {
        int end = pos, lastSpace = -1;
        while (end < s.length() && s.charAt(end) != '\n') {
            if (f.substringWidth(s, pos, end + 1 - pos) > avail) {
                if (lastSpace > pos) {
                    return lastSpace;
                }
                return (end == pos) ? pos + 1 : end;
            }
            if (s.charAt(end) == ' ') {
                lastSpace = end;
            }
            ++end;
        }
        return end;
    }

    public void layout(int colX, int rowY, int indent, int y, int width) {
        cancelled = false;
        loadCount = 0;
        font = FontCache.font;
        String s = (content == null) ? "" : content;
        int lh = font.getHeight();
        int right = indent + width;
        int lx = colX, ly = rowY;
        gap = 0;

        if ((attributes & 8) != 0) {
            // Right column: one line, placed leftward from the right edge.
            int w = Math.min(font.stringWidth(s), width);
            starts[0] = 0;
            ends[0] = s.length();
            lineCount = 1;
            x = anchorX = right - (colX - indent) - w;
            top = rowY;
            this.width = w;
            height = lh;
            columnEnd = colX + w;
            nextRowY = rowY;
            nextY = Math.max(y, rowY + lh);
            return;
        }

        // A row that cannot take the first word starts a new one.
        int word = s.indexOf(' ');
        if (lx > indent && font.substringWidth(s, 0, (word < 0) ? s.length() : word) > right - lx) {
            lx = indent;
            ly = y;
        }
        anchorX = lx;
        top = ly;

        int pos = 0, n = 0, avail = right - lx;
        do {
            int end = fit(s, pos, avail, font);
            if (n == starts.length) {
                int[] a = new int[n * 2], b = new int[n * 2];
                System.arraycopy(starts, 0, a, 0, n);
                System.arraycopy(ends, 0, b, 0, n);
                starts = a;
                ends = b;
            }
            starts[n] = pos;
            ends[n++] = end;
            loadCount = end / CHARS_PER_UNIT;
            pos = (end < s.length() && (s.charAt(end) == ' ' || s.charAt(end) == '\n')) ? end + 1 : end;
            if (pos >= s.length()) {
                break;
            }
            avail = width;
        } while (!cancelled);
        lineCount = n;

        int lastWidth = font.substringWidth(s, starts[n - 1], ends[n - 1] - starts[n - 1]);
        if (n == 1) {
            x = lx;
            this.width = Math.max(lastWidth, minWidth);
            columnEnd = lx + this.width;
            nextRowY = ly;
            nextY = Math.max(y, ly + lh);
            height = lh;
        } else {
            gap = Math.max(0, y - (ly + lh));
            x = indent;
            this.width = width;
            columnEnd = indent + lastWidth;
            nextRowY = ly + gap + (n - 1) * lh;
            nextY = nextRowY + lh;
            height = nextY - ly;
        }

        // Attribute 2 ends the row after this item.
        if ((attributes & 2) != 0) {
            columnEnd = indent;
            nextRowY = nextY;
        }
    }

    public void paint(Graphics g, int x, int y, int clipWidth, int areaHeight, int itemY, boolean focused, int n) {
        int lh = font.getHeight();
        int color = (style >= 0) ? style : StringUtil.isEmpty(url) ? Colors.textColor : Colors.linkColor;
        for (int i = 0; i < lineCount; ++i) {
            int ly = y + itemY + i * lh + ((i > 0) ? gap : 0);
            if (ly + lh < y || ly > y + areaHeight) {
                continue;
            }
            int lx = x + ((i == 0) ? anchorX : this.x);
            TextRenderer.drawText(g, content, starts[i], ends[i], lx, ly,
                    focused ? Colors.focusText : color, focused ? Colors.focusBg : -1,
                    StringUtil.isEmpty(url) ? -1 : (focused ? Colors.focusText : color), font, clipWidth - lx);
        }
    }
}
