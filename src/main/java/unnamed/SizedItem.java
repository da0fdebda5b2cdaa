package unnamed;

/**
 * Reports where the loading frame is drawn: the x and y of its top-left corner.
 */
public interface SizedItem {
    int getFrameX();
    int getFrameY();
}
