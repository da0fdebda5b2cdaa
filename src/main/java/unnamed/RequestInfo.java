package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One chat room, built from the parameters of a "mochatroom:EnterRoom?" link: TAB-separated
 * roomId, key, title, icon, image and url (the base of peer-details links). Rooms are equal when
 * their ids are.
 */
public final class RequestInfo {
    public int id;
    public String joinKey;
    public String title;
    public String iconUrl;
    public String imageUrl;
    public String url;
    public String statusText = "";
    public Object chatHandle;
    public Vector peers = new Vector();

    public RequestInfo(String params) {
        Hashtable p = new Hashtable();
        StringUtil.parseParams(params, p, "\t");
        id = StringUtil.parseInt((String) p.get("roomId"), 10, -1);
        joinKey = (String) p.get("key");
        title = StringUtil.safe((String) p.get("title"));
        iconUrl = (String) p.get("icon");
        imageUrl = (String) p.get("image");
        url = (String) p.get("url");
    }

    public Image getIcon() {
        return ImageCache.icon;
    }

    public boolean equals(Object o) {
        return (o instanceof RequestInfo) && ((RequestInfo) o).id == id;
    }

    public int hashCode() {
        return id;
    }
}
