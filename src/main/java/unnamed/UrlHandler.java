package unnamed;

/**
 * Handles the links of one URL scheme (see ItemListScreen.registerHandler).
 */
public interface UrlHandler {
    boolean handleUrl(String url);
}
