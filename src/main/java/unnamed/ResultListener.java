/*
 * Declares a busy check and a request start taking addresses, method, parameters and headers.
 */
package unnamed;

import java.util.Vector;

public interface ResultListener extends ResultBase {
    public boolean isBusy();

    public void startRequest(String address, String method, String url, String auxUrl, Vector params, Object headers, boolean redirect);
}
