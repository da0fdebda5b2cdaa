package unnamed;

import java.io.InputStream;

/** Plays and records audio through the phone's media API (MediaSupport loads the implementation). */
public interface PlayerFactory {
    void play(InputStream in, String contentType, Object display);

    void record(BrowserCallback callback);
}
