package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageUtil {
    /** Decodes PNG (or any format the device reads) bytes into an image. */
    public static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }
}
