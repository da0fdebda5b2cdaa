package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Chat windows of rooms and friends. openChat returns the handle the other calls take.
 */
public interface ChatInterface {
    public Object openChat(String title, Object context);

    public void show(Object handle);

    public void addText(Object handle, String text, int color);

    public void addMessage(Object handle, String nick, String text);

    public void addImage(Object handle, Image image, byte[] data, boolean announce);

    public void setNick(Object handle, String nick);

    public void updateRoom(Object handle, Vector fields);

    public void close(Object handle, boolean byServer);
}
