/*
 * Maps contact-screen action ids to cached resource images.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The action icons of the contact screen.
 */
public final class Icons {
    /**
     * Each id is an index into names, so get accepts only 0 to 5.
     */
    public static final int EDIT = 0, EMAIL = 1, PHONE = 2, SMS = 3, OFFICE = 4, HOME = 5;

    private static final String[] names = {"edit", "email", "phone", "sms", "office", "home"};

    public static Image get(int id) {
        return ImageCache.get(names[id]);
    }
}
