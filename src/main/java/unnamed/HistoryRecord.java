/*
 * Holds one history entry and converts it to and from a byte layout: three UTF strings, a long
 * time, then the icon length and its bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A visited page in the stored history.
 */
public final class HistoryRecord {
    public String url;
    public String title;
    public byte[] icon;
    public String label;
    public long time;

    public HistoryRecord(String url, String title, byte[] icon, String label, long time, boolean fresh) {
        this.url = url;
        this.title = title;
        this.icon = icon;
        this.label = label;
        this.time = time;
    }

    HistoryRecord(DataInputStream in) throws IOException {
        // Java evaluates these arguments left to right, so the reads follow the order write uses:
        // url, title, label, time.
        this(in.readUTF(), in.readUTF(), null, in.readUTF(), in.readLong(), false);
        int n = in.readInt();
        if (n > 0) {
            icon = new byte[n];
            in.readFully(icon);
        }
    }

    void write(DataOutputStream out) throws IOException {
        out.writeUTF(StringUtil.safe(url));
        out.writeUTF(StringUtil.safe(title));
        out.writeUTF(StringUtil.safe(label));
        out.writeLong(time);
        // A length of 0 means no icon, and the reading constructor then leaves icon null.
        out.writeInt(icon == null ? 0 : icon.length);
        if (icon != null)
            out.write(icon);
    }
}
