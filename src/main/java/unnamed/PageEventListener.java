/*
 * Receives an event with its sending EventDispatcher and an argument.
 */
package unnamed;

public interface PageEventListener {
    void onEvent(EventDispatcher source, Object userArg);
}
