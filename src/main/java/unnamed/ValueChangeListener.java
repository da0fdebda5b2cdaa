package unnamed;

/**
 * Receives the value chosen in a ValuePicker.
 */
public interface ValueChangeListener {
    public void updateValue(long newValue);
}
