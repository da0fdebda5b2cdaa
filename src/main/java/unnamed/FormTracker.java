package unnamed;

import java.util.Vector;

/** URLs of the pages whose forms were sent. */
public final class FormTracker {
    public static Vector submittedUrls = new Vector();
}
