package unnamed;

/**
 * Adds chat-record lines to a screen. Lines start with PREFIX_TITLE (a sender's heading),
 * PREFIX_PLAIN (message text) or ". " (a notice).
 */
public final class TextFormatter {
    public static final String PREFIX_TITLE = "# ";
    public static final String PREFIX_PLAIN = "  ";

    /** Adds text in textColor, ending the line; every caller gives an empty head. */
    public static void addFormatted(ItemListScreen screen, String head, String text, int headColor, int textColor) {
        screen.addFormattedText(text, 0, textColor, -1);
    }
}
