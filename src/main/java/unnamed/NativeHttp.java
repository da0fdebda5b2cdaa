/*
 * Keeps running HTTP requests in a shared table keyed by id. execute registers a request and
 * starts it on its own thread, cancel removes a request and cancels its client, done drops a
 * finished request, and isActive reports whether any remain.
 */
package unnamed;

import java.util.Hashtable;

/** Runs the browser's own HTTP requests (native mode), one thread each. */
public final class NativeHttp {

    private static Hashtable running = new Hashtable();

    public static void execute(HttpRequest request) {
        running.put(request.id, request);
        new Thread(request).start();
    }

    public static void cancel(String id) {
        HttpRequest r = (HttpRequest) running.remove(id);
        if (r != null) {
            r.client.cancel();
        }
    }

    public static boolean isActive() {
        return !running.isEmpty();
    }

    static void done(HttpRequest request) {
        running.remove(request.id);
    }
}
