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
        int firstTab = s.indexOf('\t');
        int secondTab = (firstTab < 0) ? -1 : s.indexOf('\t', firstTab + 1);
        jid = StringUtil.parseInt(firstTab < 0 ? s : s.substring(0, firstTab), 10, -1);
        name = (firstTab < 0) ? "" : (secondTab < 0 ? s.substring(firstTab + 1) : s.substring(firstTab + 1, secondTab));
        status = (secondTab < 0) ? 0 : StringUtil.parseInt(s.substring(secondTab + 1), 10, 0);
    }

    public void update(Contact c) {
        name = c.name;
        status = c.status;
    }

    public String displayName() {
        return name + " (" + Strings.get(status == 0 ? "offline" : "online") + ")";
    }
}
