package unnamed;

import java.util.Hashtable;

/**
 * Carries the result of a page action (typed text, a picture, a recording, the phone's contacts)
 * back to the page: it is posted to the action's url as a form (opcode 2) and the reply is shown.
 */
public final class BrowserCallback {

    private BrowserController controller;
    private String action;
    private BrowserPage page;
    private String url;

    public BrowserCallback(BrowserController controller, String action, BrowserPage page) {
        this.controller = controller;
        this.action = action;
        this.page = page;
    }

    public BrowserCallback(BrowserController controller, String url) {
        this.controller = controller;
        this.url = url;
        this.page = controller.currentPage;
    }

    /** The text typed for "quickinput" (null when cancelled); sent as name=text to the url param. */
    public final void onText(String text) {
        if (text == null) {
            return;
        }
        Hashtable params = new Hashtable();
        StringUtil.parseParams(action.substring("quickinput?".length()), params, "\t");
        String name = (String) params.get("name");
        if (StringUtil.isEmpty(name)) {
            name = "text";
        }
        post(page.resolveUrl((String) params.get("url")),
             StringUtil.urlEncode(name) + "=" + StringUtil.urlEncode(text), null, null);
    }

    /** A picture, recording or contact list (null when it failed), posted to the url. */
    public final void onData(byte[] data, String contentType) {
        if (data != null) {
            post(url, null, data, contentType);
        }
    }

    private void post(String target, String query, byte[] data, String contentType) {
        if (StringUtil.isEmpty(target)) {
            return;
        }
        page.formAction = target;
        page.formMethod = "POST";
        page.formQuery = query;
        page.formData = data;
        page.formDataType = contentType;
        controller.requestPage(page);
    }
}
