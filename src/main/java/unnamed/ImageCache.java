/*
 * Loads PNG resources by name on first request and caches them. It also holds shared layout values
 * and the eight loading-animation frames.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Images shipped as resources (/name.png), loaded once, and the layout values that go with them.
 */
public final class ImageCache {
    public static final String SMILEY_SHEET = "smileys";

    /**
     * This is declared before the static images below, so it already exists when their
     * initializers call get.
     */
    private static final Hashtable images = new Hashtable();

    public static int bottomPadding = 4;
    public static Font tooltipFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int tooltipTextOffset = 0;
    public static Image defaultIcon = get("icon");
    public static Image icon = get("record");
    public static Image[] frames = new Image[8];

    static {
        for (int i = 0; i < frames.length; ++i) {
            // The frames come from the resources load0 to load7.
            frames[i] = get("load" + i);
        }
    }

    public static synchronized Image get(String name) {
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                image = Image.createImage("/" + name + ".png");
            } catch (java.io.IOException e) {
                MORANGE.instance.log.error("image " + name + ": " + e);
                // A failed load is logged and not cached, so a later call tries the resource
                // again.
                return null;
            }
            images.put(name, image);
        }
        return image;
    }
}
