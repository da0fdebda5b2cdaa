/*
 * Finds smiley codes in text and shows them as 20×20 icons cut from one shared sheet, where a
 * code's index i selects the cell at x = i*20, y = 0. parseSmileys splits text into text and icon
 * items, and showPicker offers one SmileyItem per code in a selection list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class SmileyItem extends ActionItem 
{
    /**
     * Order matters: the first code in this order that matches wins, and its position picks the
     * sheet cell, e.g. ":-O" at index 6 uses x = 120.
     */
    public static final String[] smileyCodes = 
    {":)", ":D", ":(", ":S", ":P", ";)", ":-O", "(H)", ":'(", ":@", ":|", "(L)", "(U)", "(K)", "(F)", "+o(", "|-)", "(?)", "\\please", "\\emm", "\\frozen", "\u2640", "\u2642"};
    /**
     * Holds 0, 20, …, 440 for the 23 codes.
     */
    public static final int[] smileyOffsets = new int[smileyCodes.length];
    
    public String code; 
    public Image icon;
    
    static { for (int i = 0; i < smileyCodes.length; ++i) smileyOffsets[i] = i * 20; }
    
    public static int indexOfSmiley(String text, int offset) 
    { 
        for (int i = 0; i < smileyCodes.length; ++i) 
        {
            // Matches ignoring case; regionMatches is false when the code would run past the
            // text's end.
            if (text.regionMatches(true, offset, smileyCodes[i], 0, smileyCodes[i].length())) return i;
        }
        return -1;
    }
    
    /**
     * Splits text into TextItems and smiley IconItems, appended to sink. Flag bit 1 stays only on
     * the first emitted item, bit 2 (row end) only on the last. Returns the last TextItem, or null if none was made.
     */
    public static TextItem parseSmileys(ItemListScreen parent, Vector sink, String text, int offset, int end, int flags, int style, int width, String url, boolean outgoing) 
    {
        text = StringUtil.normalize(text); 
        offset = (offset < 0) ? 0 : offset; end = (end < 0) ? text.length() : end;
        int start = offset; TextItem last = null; int rowEnd = flags & 2; flags &= ~2;
        
        for (int i = start; i < end && i < text.length(); ++i) 
        {
            // Skips characters that begin no code before the full match.
            if (":;(+|\\\u2640\u2642".indexOf(text.charAt(i)) < 0) continue;
            int index = indexOfSmiley(text, i); if (index < 0) continue;
            
            if (i > start) 
            {
                sink.addElement(last = new TextItem(parent, text, start, i, flags, style, width, url, outgoing));
                flags &= ~1;
            } 
            sink.addElement(new IconItem(parent, smileyCodes[index], ImageCache.get(ImageCache.SMILEY_SHEET), flags, null, true, index * 20, 0, 20, 20).setUrl(url));
            // Jumps past the code: in "hi :)x", i=3 matches ":)", i becomes 4 and start 5.
            flags &= ~1; i += smileyCodes[index].length() - 1;
            start = i + 1;
        }
        
        if (start < end) 
        {
            // Text with no smiley passes -1 for both bounds; this trailing item also gets width
            // -1.
            if (start == 0 && end == text.length()) { end = start = -1; }
            sink.addElement(last = new TextItem(parent, text, start, end, flags, style, -1, url, outgoing));
        }
        ((FormItem) sink.lastElement()).attributes |= rowEnd;
        return last;
    }
    
    public static void showPicker(SelectionHandler handler) 
    {
        Vector items = new Vector();
        for (int i = 0; i < smileyCodes.length; ++i) 
            items.addElement(new SmileyItem(smileyCodes[i], ImageCache.get(ImageCache.SMILEY_SHEET), i * 20, 0, 20, 20));
        
        new SelectionList(handler, Strings.get("Select a smiley"), items, false, false).show();
    }
    
    public SmileyItem(String code, Image icon, int ix, int iy, int iw, int ih) 
    {
        // The bounds pick this smiley's cell on the sheet.
        super(null); this.code = code; this.icon = icon;
        super.setBounds(true, ix, iy, iw, ih);
    }
    
    public final byte getType() { return 1; }
    public final String getText(int kind) { return code; }
    public final Image getIcon() { return icon; }
}
