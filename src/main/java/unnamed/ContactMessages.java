package unnamed;

/**
 * The result texts of ContactWriter.write, by its result code.
 */
public final class ContactMessages {
    public static String[] texts = {
        Strings.get("Contacts saved."),
        Strings.get("Could not open the contact list."),
        Strings.get("Could not write a contact."),
    };
}
