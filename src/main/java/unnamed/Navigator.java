package unnamed;

import Main.MORANGE;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The friend roster (by jid) while FriendManager runs, and the actions offered for chat-room peers.
 */
public final class Navigator {
    private static Navigator instance;
    private Hashtable contacts = new Hashtable();

    public static synchronized void init() {
        instance = new Navigator();
    }

    public static synchronized void shutdown() {
        instance = null;
    }

    public static synchronized Navigator getInstance() {
        if (instance == null)
            init();
        return instance;
    }

    public Contact getContact(int jid) {
        return (Contact) contacts.get(new Integer(jid));
    }

    /** The friends of the roster. */
    public Enumeration contacts() {
        return contacts.elements();
    }

    public void addContact(Contact c) {
        contacts.put(new Integer(c.jid), c);
        MORANGE.instance.log.print("friend " + c.jid + " " + c.displayName());
    }

    /**
     * Opens the friend's chat window if it has none; show brings it to the front.
     */
    public void openChat(Contact c, boolean show) {
        ChatInterface chat = (ChatInterface) Services.get("ChatInterface");
        if (chat == null)
            return;
        if (c.view == null)
            c.view = chat.openChat(c.name, c);
        if (show)
            chat.show(c.view);
    }

    /**
     * Runs a peer action: "AddFriend?username=NAME" sends a friend request (type 2), anything else
     * is a URL opened in the browser.
     */
    public void handleRequest(RequestInfo request, String data) {
        if (StringUtil.startsWith(data, "AddFriend?")) {
            Hashtable p = new Hashtable();
            StringUtil.parseParams(data.substring("AddFriend?".length()), p, "\t");
            Vector args = new Vector();
            args.addElement(StringUtil.safe((String) p.get("username")));
            FriendManager.sendFriendMessage((byte) 2, args, StreamUtil.nextId(), 0);
        } else if (!StringUtil.isEmpty(data)) {
            BrowserScreen.getInstance().openUrl(data, false);
        }
    }
}
