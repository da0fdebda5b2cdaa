/*
 * Form item that shows an optional label above a boxed field holding a long value formatted as
 * time, date or both, chosen by format. Activating it opens a ValuePicker, which reports back
 * through updateValue. updateValue stores and reformats the value, repaints the owner and notifies
 * it of the change. The stream constructor builds an empty item and fills it through
 * readFieldValue, one tagged field at a time.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextValueItem extends FormItem implements Struct, ValueChangeListener {
    private String label;
    private String caption;
    private long value;
    private int format;
    private int itemWidth;
    /**
     * A color of -1 means "use the default": theme colors for the label and value, and white fill
     * for the box.
     */
    private int valueColor = -1;
    private int labelColor = -1;
    private int fillColor = -1;
    /**
     * Cached display text. It is rebuilt only by setValue, so a change to format shows only after
     * the next setValue.
     */
    private String valueText;

    private TextValueItem(ItemListScreen screen, String label, String caption, long value, int format) {
        super(screen, 3);
        this.label = label;
        this.setCaption(caption);
        this.format = format;
        this.setValue(value);
    }

    private void setCaption(String caption) {
        // The label is copied only at the moment this runs, so a label read later from a stream
        // does not become the caption.
        this.caption = (caption == null) ? label : caption;
    }

    /**
     * Zero shows as blank. Formats 1, 2 and 3 use TimeFormat's time, date and full forms. Any
     * other format keeps the previous text.
     */
    private void setValue(long value) {
        this.value = value;

        if (value == 0) {
            this.valueText = "";
        } else if (format == 1) {
            this.valueText = TimeFormat.format(value, true);
        } else if (format == 2) {
            this.valueText = TimeFormat.formatDate(value, true);
        } else if (format == 3) {
            this.valueText = TimeFormat.formatFull(value, true, true);
        }
    }

    /**
     * Gives the raw number in decimal, not the formatted text shown on screen.
     */
    public final String getValueString() {
        return String.valueOf(value);
    }

    public final void layout(Font font, int x, int y, int width, int height, int itemWidth) {
        super.layout(font, x, y, width, height, itemWidth);
        this.itemWidth = itemWidth;
    }

    /**
     * One row for the field, one more if there is a label, plus 4 px. Example: rowHeight 14 with a
     * label gives 32.
     */
    public final int getRowHeight() {
        return FontCache.rowHeight + (StringUtil.isEmpty(label) ? 0 : FontCache.rowHeight) + 4;
    }

    public final int getItemWidth() {
        return itemWidth;
    }

    public final boolean isFocusable() {
        return true;
    }

    /**
     * Example: x 0, padding 2, width 100 gives itemX 2, itemWidth 96, textX 6 and a box 88 wide.
     * After the extra inset, the value text starts at x 10 and is clipped to 80 px.
     */
    public final void paint(Graphics g, int x, int y, int width, int height, int yOffset, boolean focused, int padding) {
        int itemX = x + padding;
        int itemWidth = width - padding * 2;
        int textX = itemX + 4;
        int textY = y + yOffset;
        int fieldWidth = itemWidth - 8;
        int fieldHeight = FontCache.rowHeight;
        if (!StringUtil.isEmpty(label)) {
            TextRenderer.drawText(g, label, 0, label.length(), textX, textY,
                                  labelColor < 0 ? Colors.textColor : labelColor,
                                  -1, -1, font, itemWidth - textX);
            // The box goes below the label, one font height lower.
            textY += g.getFont().getHeight();
        }

        int textColor = Colors.textColor;
        if (focused) {
            StreamUtil.drawRow(g, textX, textY, fieldWidth, fieldHeight, Colors.focusBg,
                               Colors.focusBorder, Colors.focusText,
                               Colors.focusBg < 0 ? Colors.focusText : Colors.focusBg);
        } else {
            if (valueColor >= 0) {
                textColor = valueColor;
            }
            StreamUtil.drawRow(g, textX, textY, fieldWidth, fieldHeight,
                               fillColor < 0 ? 0xFFFFFF : fillColor,
                               0xCCCCCC, Colors.borderColor, 0xFFFFFF);
        }

        // State 1 draws the box without the value text.
        if (state == 1) {
            return;
        }

        textX += 4;
        String display = valueText;
        if (!StringUtil.isEmpty(display)) {
            g.setColor(textColor);
            StringUtil.drawString(display, 0, display.length(), fieldWidth - 8, g, textX, textY, font);
        }
    }

    /**
     * The picker opens on the current value, using the caption as its title and the format as its
     * mode.
     */
    public final void activate() {
        new ValuePicker(caption, format).open(value, this);
    }

    public final void updateValue(long newValue) {
        this.setValue(newValue);
        owner.requestRepaint();
        owner.onItemChanged(this);
    }

    /**
     * Starts with format 1 and value 0, so fields missing from the stream keep those defaults.
     */
    public TextValueItem(ItemListScreen screen, InputStream in) throws IOException {
        this(screen, null, null, 0L, 1);
        super.setStyle(DEFAULT_STYLE);
        StreamUtil.readInto(in, this);
    }

    /**
     * Field 4 must come before field 5, because setValue formats with the current format. If the
     * value came first, it would be shown with format 1. Unknown field types go to FormItem.
     */
    public final void readFieldValue(byte fieldType, byte[] data) throws IOException {
        switch (fieldType) {
            case 1:
                this.setName(StringUtil.fromBytes(data));
                break;
            case 2:
                this.label = StringUtil.fromBytes(data);
                break;
            case 3:
                this.setCaption(StringUtil.fromBytes(data));
                break;
            case 4:
                this.format = StreamUtil.readInt(data);
                break;
            case 5:
                this.setValue(StreamUtil.readLong(data));
                break;
            case 6:
                this.labelColor = StreamUtil.readInt(data);
                break;
            case 7:
                this.fillColor = StreamUtil.readInt(data);
                break;
            case 8:
                this.valueColor = StreamUtil.readInt(data);
                break;
            default:
                super.readFieldValue(fieldType, data);
        }
    }
}
