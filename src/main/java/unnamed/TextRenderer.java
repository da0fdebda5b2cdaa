package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    /**
     * Draws s[start, end) at x, y (top left), cut to maxWidth. A background or underline colour
     * below 0 draws none. Returns the width drawn.
     */
    public static int drawText(Graphics g, String s, int start, int end, int x, int y, int color,
            int background, int underline, Font font, int maxWidth) {
        while (end > start && font.substringWidth(s, start, end - start) > maxWidth) {
            --end;
        }
        int w = font.substringWidth(s, start, end - start);
        if (background >= 0) {
            g.setColor(background);
            g.fillRect(x, y, w, font.getHeight());
        }
        g.setFont(font);
        g.setColor(color);
        g.drawSubstring(s, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
        if (underline >= 0) {
            g.setColor(underline);
            g.drawLine(x, y + font.getHeight() - 1, x + w - 1, y + font.getHeight() - 1);
        }
        return w;
    }
}
