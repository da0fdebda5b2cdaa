package unnamed;

/**
 * Delivers an event on its own thread, so the loader that raised it goes on.
 */
public final class EventDispatcher {

    public final void dispatch(final PageEventListener listener, final Object userArg) {
        final EventDispatcher source = this;
        new Thread() {
            public void run() {
                listener.onEvent(source, userArg);
            }
        }.start();
    }
}
