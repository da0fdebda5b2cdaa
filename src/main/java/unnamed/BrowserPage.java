package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * One page of the browser: the items the server rendered, its URL and its form.
 * Page flags (property 5): 0x100 not cached, 0x200 persistent, 0x400 cacheable form.
 * Property 10 holds script lines run after each load.
 */
public final class BrowserPage extends ItemListScreen {

    private static final Command forwardCommand = new Command(Strings.get("Forward"), Command.SCREEN, 2);
    private static final Command reloadCommand = new Command(Strings.get("Reload"), Command.SCREEN, 3);

    public BrowserController controller;
    public String requestId;
    public boolean formPending;
    public String formBaseUrl;
    public String formAction;
    public String formMethod;
    public String formTarget;
    /** Extra query, attached data and its type of the next form post (page actions). */
    public String formQuery;
    public byte[] formData;
    public String formDataType;
    /** Content type of the reply about to be loaded. */
    public String contentType;

    private String url;
    private boolean script;

    public BrowserPage(BrowserController controller) {
        super();
        this.controller = controller;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    /** A script reply becomes the page's url text (lines), otherwise the item stream is read. */
    public final void loadContent(byte[] data, boolean show, byte used) throws IOException {
        script = StringUtil.startsWith(contentType, "application/moscript");
        contentType = null;
        if (script) {
            url = StringUtil.fromBytes(data);
            return;
        }
        loadContent(new ByteArrayInputStream(data), show);
    }

    /** Pages are long and laid out while they load: the loading bar shows the layout's progress. */
    public final boolean hasProgress() {
        return true;
    }

    public final boolean isScriptResponse() {
        return script;
    }

    public final boolean isUncacheable() {
        return (flags & 0x100) != 0;
    }

    public final boolean isPersistent() {
        return (flags & 0x200) != 0;
    }

    public final boolean isCacheable() {
        return (flags & 0x400) != 0;
    }

    public final void releaseItems() {
        reset();
    }

    public final void setLoadState(byte state) {
        loading = state == 2;
    }

    public final void setPaintEnabled(boolean enabled) {
        if (enabled) {
            scheduleRefresh();
        }
    }

    public final void applyPendingPosition() {
        scheduleRefresh();
    }

    public static void cleanup() {
        System.gc();
    }

    /** Runs the page's after-load script with the full actions; false when it did nothing. */
    public final boolean runAfterLoad() {
        return !StringUtil.isEmpty(afterLoadScript) && controller.processUrlLines(this, null, afterLoadScript, true);
    }

    /** name, value of each named field. */
    public final void collectFormData(Vector data) {
        for (int i = 0; i < items.size(); i++) {
            FormItem item = (FormItem) items.elementAt(i);
            String name = item.getName();
            String value = item.getValueString();
            if (!StringUtil.isEmpty(name) && value != null) {
                data.addElement(name);
                data.addElement(value);
            }
        }
    }

    public final void appendFormParams(StringBuffer s) {
        Vector v = new Vector();
        collectFormData(v);
        for (int i = 0; i < v.size(); i += 2) {
            if (s.length() > 0) {
                s.append('&');
            }
            s.append(StringUtil.urlEncode((String) v.elementAt(i))).append('=')
             .append(StringUtil.urlEncode((String) v.elementAt(i + 1)));
        }
        if (!StringUtil.isEmpty(formQuery)) {
            s.append(s.length() > 0 ? "&" : "").append(formQuery);
        }
    }

    /** Pairs of cache key and page data just saved; the one for this page is shown. */
    public final void applyBatch(Vector pairs) {
        for (int i = 0; i + 1 < pairs.size(); i += 2) {
            if (StringUtil.equal((String) pairs.elementAt(i), url)) {
                try {
                    loadContent(new ByteArrayInputStream((byte[]) pairs.elementAt(i + 1)), true);
                } catch (IOException e) {
                    // the page keeps its items
                }
                scheduleRefresh();
            }
        }
    }

    public final void closeSessions() {
        controller.cancelLoads();
    }

    public final void onLinkFollowed() {
        setSelectedIndex(-1);
    }

    public final void reload() {
        RecordCache.removeData(url);
        controller.reload();
    }

    public final boolean jumpToAnchor(String anchor) {
        return scrollToAnchor(anchor);
    }

    /** Sends this page's title and URL as a text message. */
    public final void sendMms(String phone) {
        if (!SmsSupport.isAvailable()) {
            showAlert(Strings.get("Messaging not supported by phone."), 1);
            return;
        }
        if (StringUtil.isEmpty(phone)) {
            showAlert(Strings.get("No phone number."), 1);
            return;
        }
        try {
            SmsSupport.getSender().send(phone, StringUtil.normalize(getTitle()) + " " + url);
            showAlert(Strings.get("Message sent."), 0);
        } catch (Exception e) {
            showAlert(Strings.get("Message not sent."), 1);
        }
    }

    /** Links run through the page actions; a link with target GET or POST sends the form. */
    public boolean handleUrl(String target, String link) {
        if ("GET".equals(target) || "POST".equals(target)) {
            formAction = link;
            formMethod = target;
            formBaseUrl = getBaseUrl();
            controller.requestPage(this);
            return true;
        }
        return controller.processUrlLines(this, target, link, true);
    }

    public void onCommandsBuilt(Vector commands) {
        if (controller.hasForward()) {
            addCommand(commands, forwardCommand);
        }
        addCommand(commands, reloadCommand);
    }

    public boolean handleCommand(Command command) {
        if (command == forwardCommand) {
            controller.goForward();
        } else if (command == reloadCommand) {
            reload();
        } else if (command instanceof ActionCommand && extraCommands != null
                   && extraCommands.contains(command) && ((ActionCommand) command).payload instanceof String) {
            // a page command (property 12) runs its url or action
            handleUrl(null, (String) ((ActionCommand) command).payload);
        } else {
            return false;
        }
        return true;
    }

    /** Back: the previous page, or out of the browser. */
    public void onExit() {
        controller.goBack(true);
    }
}
