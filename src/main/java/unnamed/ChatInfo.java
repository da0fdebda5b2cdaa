package unnamed;

/**
 * The chat a ChatBuffer belongs to.
 */
public interface ChatInfo {
    public boolean isClosed();

    /** Text 0 is the chat's title. */
    public String getTitle(byte index);
}
