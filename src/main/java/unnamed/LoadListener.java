package unnamed;

/**
 * Receives the pages a browser controller loads.
 */
public interface LoadListener {
    void onData(BrowserPage page, byte[] data);

    void onComplete();
}
