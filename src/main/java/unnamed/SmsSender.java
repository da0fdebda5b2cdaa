package unnamed;

/** Sends a text message through the phone. */
public interface SmsSender {
    void send(String to, String text) throws Exception;
}
