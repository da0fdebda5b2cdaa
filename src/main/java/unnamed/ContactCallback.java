package unnamed;

/**
 * A reader of the phone's contacts: init, openContactList, then run; state 0 when
 * done, 1 while running, 2 or 3 on failure, 4 when cancelled.
 */
public interface ContactCallback {
    public void init(ContactSink sink, Object lock);

    public boolean openContactList();

    public void run();

    public byte getState();
}
