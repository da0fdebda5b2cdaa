package unnamed;

/**
 * A note of the page (its text field); kept in the screen's notes, not shown.
 */
public class NoteItem extends FormItem {
    public NoteItem(ItemListScreen screen) {
        super(screen, 6);
    }
}
