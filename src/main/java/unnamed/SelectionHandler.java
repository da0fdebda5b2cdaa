package unnamed;

/**
 * Receives the entry picked in a SelectionList.
 */
public interface SelectionHandler {
    public void onSelect(Object item);
}
