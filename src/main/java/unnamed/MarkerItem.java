/*
 * A form item of type 7 whose kind, set at construction or read as an int from field type 2,
 * decides its look: kind 0 takes a 5-pixel row with a line drawn across it, any other kind takes
 * no height and draws nothing.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Kind 0 is a separator line; any other kind is an empty row end (block and load markers).
 */
public class MarkerItem extends FormItem {
    public int kind;

    public MarkerItem(ItemListScreen screen, int kind) {
        super(screen, 7);
        this.kind = kind;
    }

    public void readFieldValue(byte fieldType, byte[] data) throws IOException {
        if (fieldType == 2) {
            kind = StreamUtil.readInt(data);
        } else {
            super.readFieldValue(fieldType, data);
        }
    }

    public int getRowHeight() {
        return (kind == 0) ? 5 : 0;
    }

    public void paint(Graphics g, int x, int y, int clipWidth, int areaHeight, int itemY, boolean focused, int n) {
        if (kind == 0) {
            g.setColor(Colors.borderColor);
            // The line sits 2 pixels below the item's top, in the middle of its 5-pixel row, and
            // spans the item's width.
            g.drawLine(x + this.x, y + itemY + 2, x + this.x + width - 1, y + itemY + 2);
        }
    }
}
