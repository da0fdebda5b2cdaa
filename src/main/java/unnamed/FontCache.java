package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The font items are laid out with and the height of one text row.
 */
public final class FontCache {
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int rowHeight = font.getHeight();

    /** 0 small, 1 medium, 2 large. */
    public static void setSize(int size) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                size == 0 ? Font.SIZE_SMALL : size == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
        rowHeight = font.getHeight();
    }
}
