/*
 * Keeps one shared list of open browser controllers: getInstance returns the single registry, add
 * appends a controller and remove drops it.
 */
package unnamed;

import java.util.Vector;

/** The browser controllers still open. */
public final class ControllerRegistry {

    private static ControllerRegistry instance = new ControllerRegistry();

    private Vector controllers = new Vector();

    public static ControllerRegistry getInstance() {
        return instance;
    }

    public final void add(BrowserController c) {
        // Skips a controller already listed, so one remove takes it out completely.
        if (!controllers.contains(c)) {
            controllers.addElement(c);
        }
    }

    public final void remove(BrowserController c) {
        controllers.removeElement(c);
    }
}
