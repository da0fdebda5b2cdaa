package unnamed;

/**
 * The phone's address book.
 */
public interface ContactInterface {
    /**
     * Fills request.contacts on another thread and then notifies the request, also on failure.
     */
    public void readContacts(ContactRequest request);

    public void uploadContacts(BrowserCallback callback, boolean canImport);
}
