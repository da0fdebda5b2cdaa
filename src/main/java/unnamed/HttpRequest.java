/*
 * Performs one HTTP request through HttpClient, copies the response's Content-Type onto the page,
 * and hands the body to the controller under the request id. NativeHttp.done is told the request
 * finished whether it succeeded, failed or was cancelled.
 */
package unnamed;

import Main.MORANGE;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One page request sent straight to the web (native mode); the reply goes to
 * BrowserController.onResponse like a server reply.
 */
public final class HttpRequest implements Runnable {

    private BrowserController controller;
    String id;
    private BrowserPage page;
    private String url;
    private String method;
    private Hashtable headers;
    private byte[] body;
    HttpClient client = new HttpClient();

    public HttpRequest(BrowserController controller, String id, BrowserPage page, String url,
                       String method, Hashtable headers, byte[] body, Object extra) {
        this.controller = controller;
        this.id = id;
        this.page = page;
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
    }

    public final void run() {
        Hashtable resHeaders = new Hashtable();
        byte[] data = null;
        try {
            // Response headers are collected into resHeaders. If this call throws, data stays null
            // and the controller still gets the reply.
            data = (byte[]) client.requestUrl(null, url, method, headers, body, resHeaders);
        } catch (Exception e) {
            MORANGE.instance.log.print("HttpRequest: " + e);
        }
        NativeHttp.done(this);
        // A cancelled request stops here, after NativeHttp.done, and leaves the page untouched.
        if (client.cancelled) {
            return;
        }
        page.setUrl(url);
        // Cleared first so that a response without Content-Type leaves no earlier type. If several
        // keys match, the last one enumerated wins.
        page.contentType = null;
        for (Enumeration e = resHeaders.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            if (StringUtil.equalsText("Content-Type", key, true)) {
                page.contentType = (String) resHeaders.get(key);
            }
        }
        try {
            controller.onResponse(id, data, page);
        } catch (Exception e) {
            MORANGE.instance.log.print("HttpRequest: " + e);
        }
    }
}
