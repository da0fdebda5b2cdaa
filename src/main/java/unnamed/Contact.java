package unnamed;

/**
 * A friend, built from its entry text "jid TAB name TAB status" (status optional: 0 offline,
 * 1 online). view is the friend's chat window handle, once opened.
 */
public final class Contact {
    public int jid;
    public String name;
    public int status;
    public Object view;

    public Contact(String description) {
        String s = StringUtil.safe(description);
        int a = s.indexOf('\t');
        int b = (a < 0) ? -1 : s.indexOf('\t', a + 1);
        jid = StringUtil.parseInt(a < 0 ? s : s.substring(0, a), 10, -1);
        name = (a < 0) ? "" : (b < 0 ? s.substring(a + 1) : s.substring(a + 1, b));
        status = (b < 0) ? 0 : StringUtil.parseInt(s.substring(b + 1), 10, 0);
    }

    public void update(Contact c) {
        name = c.name;
        status = c.status;
    }

    public String displayName() {
        return name + " (" + Strings.get(status == 0 ? "offline" : "online") + ")";
    }
}
