package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image that flows inline like text. It may show only a region of its image (a cell of an
 * icon sheet, or a grid cell set by setBounds).
 */
public class IconItem extends FormItem {
    public Image image;
    /** A cell height for the grid this icon starts, or 0. */
    public int fixedCellHeight;

    private boolean region, highlighted;
    private int srcX, srcY, srcW, srcH;
    /** Space around a grid cell. */
    private int gutter;

    public IconItem(ItemListScreen screen) {
        super(screen, 5);
    }

    /** An icon showing the region (sx, sy, sw, sh) of image when useRegion is set; code is its tooltip. */
    public IconItem(ItemListScreen screen, String code, Image image, int attributes, String url, boolean useRegion,
            int sx, int sy, int sw, int sh) {
        this(screen);
        this.text = code;
        this.image = image;
        this.attributes = attributes;
        this.url = url;
        this.region = useRegion;
        srcX = sx;
        srcY = sy;
        srcW = sw;
        srcH = sh;
    }

    public void readFieldValue(byte fieldType, byte[] data) throws IOException {
        switch (fieldType) {
            case 2: image = ImageUtil.createImage(data, 0, data.length); break;
            case 4: fixedCellHeight = StreamUtil.readInt(data); break;
            default: super.readFieldValue(fieldType, data);
        }
    }

    /** Sets the link (url) the icon belongs to. */
    public IconItem setUrl(String url) {
        this.url = url;
        return this;
    }

    public int getGridStep() {
        return (image == null ? 1 : image.getWidth()) + 4;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /** Makes the icon a grid cell of w x h showing its image from (ox, oy). */
    public void setBounds(int ox, int oy, int w, int h) {
        region = true;
        srcX = ox;
        srcY = oy;
        srcW = w;
        srcH = h;
        gutter = 4;
    }

    public void layout(int colX, int rowY, int indent, int y, int width) {
        int w = (region ? srcW : image == null ? 1 : image.getWidth()) + gutter;
        int h = (region ? srcH : image == null ? 1 : image.getHeight()) + gutter;
        if (colX > indent && colX + w > indent + width) {
            colX = indent;
            rowY = y;
        }
        x = colX;
        top = rowY;
        this.width = w;
        height = h;
        columnEnd = colX + w;
        nextRowY = rowY;
        nextY = Math.max(y, rowY + h);
        if ((attributes & 2) != 0) {
            columnEnd = indent;
            nextRowY = nextY;
        }
    }

    public void paint(Graphics g, int x, int y, int clipWidth, int areaHeight, int itemY, boolean focused, int n) {
        int left = x + this.x, top = y + itemY;
        if (image != null) {
            int sx = region ? srcX : 0, sy = region ? srcY : 0;
            int w = Math.min(width - gutter, image.getWidth() - sx);
            int h = Math.min(height - gutter, image.getHeight() - sy);
            if (w > 0 && h > 0) {
                g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE, left + gutter / 2, top + gutter / 2,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        if (focused || highlighted) {
            g.setColor(Colors.focusBorder);
            g.drawRect(left, top, width - 1, height - 1);
        }
    }
}
