package unnamed;

/**
 * Receives each contact ContactReader reads from the phone.
 */
public interface ContactSink {
    public void accept(String fullName, String email, String mobile, String workPhone, String homePhone);
}
