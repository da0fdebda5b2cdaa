package unnamed;

/**
 * Reports a width and a height.
 */
public interface SizedItem {
    int getWidth();
    int getHeight();
}
