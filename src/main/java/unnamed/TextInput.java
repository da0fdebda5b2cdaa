/*
 * A labelled, single-value text field in a form. Its text comes from the constructor, from keyed
 * property fields, from setText, or from the edit started by activate, which hands it to an
 * InputBox with this item; onEdited stores the result and tells the owner. Painting draws the
 * optional label on its own row, then a boxed value that is masked when the constraints include
 * PASSWORD.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * A labelled text field; FIRE edits it in an InputBox. constraints are lcdui TextField ones.
 */
public class TextInput extends FormItem {
    public String label;
    private String value;
    public int maxSize, constraints;

    /** value and name may be null; the last two arguments are not used by this field. */
    public TextInput(ItemListScreen screen, String label, String value, String name, int maxSize, int constraints,
            boolean unused, int unused2) {
        super(screen, 8);
        this.label = label;
        this.value = value;
        this.name = name;
        this.maxSize = maxSize;
        this.constraints = constraints;
    }

    /**
     * Keys 2 to 5 set label, value, maximum size and constraints; the integers are all data bytes
     * read big-endian. Any other key goes to FormItem.
     */
    public void readFieldValue(byte fieldType, byte[] data) throws IOException {
        switch (fieldType) {
            case 2: label = StringUtil.fromBytes(data); break;
            case 3: value = StringUtil.fromBytes(data); break;
            case 4: maxSize = StreamUtil.readInt(data); break;
            case 5: constraints = StreamUtil.readInt(data); break;
            default: super.readFieldValue(fieldType, data);
        }
    }

    public void setText(String text) {
        value = text;
    }

    /**
     * A null value reads as "", so paint, the InputBox and getValueString never see null.
     */
    public String getText() {
        return (value == null) ? "" : value;
    }

    public String getValueString() {
        return getText();
    }

    /** Takes the text entered in the InputBox. */
    void onEdited(String text) {
        value = text;
        owner.onItemChanged(this);
        owner.requestRepaint();
    }

    public boolean isFocusable() {
        return true;
    }

    /**
     * With a label there are two font rows plus 6; e.g. rowHeight 14 gives 34, where the label
     * takes 1+14 and the box 18. Without a label it is 20.
     */
    public int getRowHeight() {
        return FontCache.rowHeight * (StringUtil.isEmpty(label) ? 1 : 2) + 6;
    }

    public void activate() {
        new InputBox(label, getText(), maxSize, constraints, this).show(null);
    }

    public void paint(Graphics g, int x, int y, int clipWidth, int areaHeight, int itemY, boolean focused, int n) {
        int left = x + this.x + 2, top = y + itemY + 1;
        if (!StringUtil.isEmpty(label)) {
            TextRenderer.drawText(g, label, 0, label.length(), left, top, Colors.textColor, -1, -1, font, width - 4);
            top += FontCache.rowHeight;
        }
        int h = FontCache.rowHeight + 4;
        if (focused) {
            // Focus paints the highlight in place of the white fill; the border uses width-5 and
            // h-1 because drawRect covers one pixel more than its size.
            paintFocus(g, left, top, width - 4, h);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(left, top, width - 4, h);
            g.setColor(Colors.borderColor);
            g.drawRect(left, top, width - 5, h - 1);
        }
        String s = getText();
        // Shows one '*' per character, so the length shows but not the text.
        if ((constraints & TextField.PASSWORD) != 0) {
            StringBuffer b = new StringBuffer();
            for (int i = s.length(); i > 0; --i) {
                b.append('*');
            }
            s = b.toString();
        }
        TextRenderer.drawText(g, s, 0, s.length(), left + 2, top + 2, focused ? Colors.focusText : Colors.textColor,
                -1, -1, font, width - 8);
    }
}
