package unnamed;

/**
 * A page on the back or forward stack, with the list position to restore. Entries are equal when
 * their URLs are.
 */
public final class HistoryEntry {
    public String url;
    public int scrollIndex;
    public String referer;
    public int selectedIndex;

    public HistoryEntry(String url, int scrollIndex, String referer, int selectedIndex) {
        this.url = url;
        this.scrollIndex = scrollIndex;
        this.referer = referer;
        this.selectedIndex = selectedIndex;
    }

    public boolean equals(Object o) {
        return (o instanceof HistoryEntry) && StringUtil.equal(url, ((HistoryEntry) o).url);
    }

    public int hashCode() {
        return (url == null) ? 0 : url.hashCode();
    }
}
