/*
 * Shared RGB colours, held as plain 0xRRGGBB ints that items read while they paint, so changing a
 * field recolours everything drawn after the change.
 */
package unnamed;

/**
 * The colours items and lists are drawn with.
 */
public final class Colors {
    public static int textColor = 0x000000;
    public static int linkColor = 0x0033CC;
    public static int defaultColor = 0x000000;
    public static int progressColor = 0x3399FF;
    public static int borderColor = 0x999999;
    public static int focusBg = 0x3366CC;
    public static int focusBorder = 0x224488;
    public static int focusText = 0xFFFFFF;
    /**
     * Index 1 fills CollapsibleItem title bars.
     */
    public static int[] alternateColors = {0xFFFFFF, 0xEEF2FA};
    public static int[] tooltipColors = {0x666666, 0xBBBBBB};
}
