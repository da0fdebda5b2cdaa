/*
 * Acts as both the browser's start screen and its link to the server. Its single link opens a
 * lazily created BrowserController. requestData sends each controller request as a packet of type
 * 20, with the opcode and a vector of fields. Each reply comes back through parsePacket and
 * processMessage and is matched by id to the controller that registerRequest stored. A reply that
 * arrives before its registration waits in early until registerRequest picks it up. The lock on
 * this object keeps the controllers and early tables consistent between the receiver and the
 * requesting threads.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The browser: sends the page, image, audio and form requests of its controllers to the server
 * (packet type 20, one opcode each) and hands each reply to the controller registered for its id.
 */
public final class BrowserScreen extends ItemListScreen implements WebInterface, PacketProcessor {

    /**
     * The constructor registers this type with the receiver, and requestData stamps it on every
     * request.
     */
    public static final int PACKET_TYPE = 20;

    public static boolean defaultActive = false;
    public static boolean handlesLinks = true;
    public static boolean formsEnabled = true;
    public static int[] imageQualities = { 25, 50, 75, 100 };
    public static int imageQuality = 2;

    private static BrowserScreen instance;

    public Vector activeBrowsers = new Vector();

    private Hashtable controllers = new Hashtable();
    /** Replies that came before their request was registered. */
    private Hashtable early = new Hashtable();
    private BrowserController browser;
    private boolean refreshEnabled = true;

    /**
     * The first call runs the constructor, which reads MORANGE.instance and its connection, so
     * both must already exist.
     */
    public static synchronized BrowserScreen getInstance() {
        if (instance == null) {
            instance = new BrowserScreen();
        }
        return instance;
    }

    private BrowserScreen() {
        super(Strings.get("Browser"), null, false);
        String home = Strings.get("Home page");
        addLinkItem(MORANGE.instance.getAppProperty("HOME"), home, 0, home.length());
        MORANGE.instance.connection.receiver.registerProcessor(PACKET_TYPE, this);
    }

    /** The links of this screen open in the browser. */
    public boolean handleUrl(String target, String url) {
        openUrl(url, true);
        return true;
    }

    /** Opens url in the browser; external = not from a page (no referer). */
    public final void openUrl(String url, boolean external) {
        // A single controller serves every link; it is created and registered on first use and
        // reused afterwards.
        if (browser == null) {
            browser = new BrowserController();
            browser.nativeMode = "1".equals(MORANGE.instance.getProperty("NativeHttp", "0"));
            browser.setActive(true);
            ControllerRegistry.getInstance().add(browser);
        }
        // For a link followed from a page, the current page's URL is passed as the referer;
        // external opens pass none.
        browser.load(null, url, 1, external ? null : browser.currentPage.getUrl());
    }

    public final void close(BrowserController c) {
        c.close(true);
    }

    public final void setRefreshEnabled(boolean b) {
        refreshEnabled = b;
    }

    public final void updateState() {
        if (refreshEnabled && isShown()) {
            requestRepaint();
        }
    }

    public final void requestData(String url, byte opcode, Vector data, String id, int flag, Object context) {
        Vector v = data;
        // A form post sends six fields instead of the caller's vector: page URL, resolved action,
        // method, encoded parameters, attached bytes (an empty array when absent) and data type.
        // The one-shot query and attachment are then cleared, so a later post does not send them
        // again.
        if (opcode == 2) {
            BrowserPage p = (BrowserPage) data.elementAt(0);
            StringBuffer q = new StringBuffer();
            p.appendFormParams(q);
            v = new Vector();
            v.addElement(p.getUrl());
            v.addElement(p.resolveUrl(p.formAction));
            v.addElement(StringUtil.normalize(p.formMethod));
            v.addElement(q.toString());
            v.addElement(p.formData != null ? p.formData : new byte[0]);
            v.addElement(StringUtil.normalize(p.formDataType));
            p.formQuery = null;
            p.formData = null;
            p.formDataType = null;
        } else if (opcode == 3) {
            cancelRequest((String) data.elementAt(0));
        }
        // Any null field is replaced with an empty string, so the message never carries null.
        for (int i = 0; i < v.size(); i++) {
            if (v.elementAt(i) == null) {
                v.setElementAt("", i);
            }
        }
        MORANGE.instance.connection.send(id, PACKET_TYPE, flag, new Message().create(opcode, v), context);
    }

    public final synchronized void registerRequest(String id, BrowserController c) {
        // If the reply already arrived, it is delivered now and the id is never stored.
        Message m = (Message) early.remove(id);
        if (m == null) {
            controllers.put(id, c);
        } else {
            deliver(c, id, m);
        }
    }

    public final synchronized void cancelRequest(String id) {
        if (id != null) {
            controllers.remove(id);
            MORANGE.instance.connection.cancel(id);
            early.remove(id);
        }
    }

    public final Message parsePacket(int type, InputStream in) throws IOException {
        return new Message().readFrom(in);
    }

    /** Routes a reply by its id, on its own thread (some replies wait for the user). */
    public final synchronized void processMessage(String id, Message m) {
        // Removing the entry means each id is delivered at most once. A reply with no elements is
        // dropped.
        BrowserController c = (BrowserController) controllers.remove(id);
        if (m.elements == null) {
            return;
        }
        if (c == null) {
            // An unmatched reply is kept only while the connection still holds a context for its
            // id; otherwise it is discarded.
            if (MORANGE.instance.connection.getContext(id) != null) {
                early.put(id, m);
            }
            return;
        }
        deliver(c, id, m);
    }

    private void deliver(final BrowserController c, final String id, final Message m) {
        // The context is read before the id is marked read.
        final Object context = MORANGE.instance.connection.getContext(id);
        MORANGE.instance.connection.markRead(id);
        new Thread() {
            public void run() {
                route(c, id, m.type, m.elements, context);
            }
        }.start();
    }

    /**
     * The opcode selects how the context object is cast, so the context a request was sent with
     * must match its opcode.
     */
    private static void route(BrowserController c, String id, byte opcode, Vector v, Object context) {
        try {
            switch (opcode) {
                case 1:
                case 2: {
                    BrowserPage page = (BrowserPage) context;
                    // For page replies, element 0 is the final URL, element 1 the content type and
                    // element 2 the body. The final URL is only adopted if the page is still the
                    // one loading.
                    String finalUrl = (String) v.elementAt(0);
                    if (page == c.loadingPage && !StringUtil.isEmpty(finalUrl)) {
                        page.setUrl(finalUrl);
                    }
                    page.contentType = (String) v.elementAt(1);
                    c.onResponse(id, (byte[]) v.elementAt(2), page);
                    break;
                }
                case 5:
                    c.onImageLoaded(v, (ImageViewer) context);
                    break;
                case 9:
                    // Element 0 is skipped and pairs start at index 1. A vector of size 5, for
                    // example, saves (1,2) and (3,4) in group "1" before the page is told.
                    for (int i = 1; i + 1 < v.size(); i += 2) {
                        RecordCache.saveData("1", (String) v.elementAt(i), (byte[]) v.elementAt(i + 1));
                    }
                    c.onBatchSaved(v, (BrowserPage) context);
                    break;
                case 10:
                    c.onMediaLoaded(v, (MainCanvas) context);
                    break;
            }
        } catch (Exception e) {
            // Any cast or index error from a malformed reply is logged instead of ending the
            // thread.
            MORANGE.instance.log.print("Browser: " + e);
        }
    }

    public final String resolve(String base, String link) {
        if (link.indexOf(':') > 0) {
            return link;
        }
        setBaseUrl(base);
        return resolveUrl(link);
    }

    public final void removeResource(String url) {
        RecordCache.removeData(url);
    }

    public final void applyImageQuality(SettingItem setting) {
        imageQuality = setting.value;
    }
}
