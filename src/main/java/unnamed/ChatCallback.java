package unnamed;

/**
 * Takes what the user types in a room's chat window back to the room's protocol; as a UrlHandler
 * it also takes the room links.
 */
public interface ChatCallback extends UrlHandler {
    public void onData(Object context, byte opcode, byte[] data);
}
