/*
 * Builds an lcdui implicit List from a Vector of ActionItems: each entry shows the item's column-0
 * text and its icon, cropped to the item's source rectangle when its region flag is set. show()
 * remembers the displayable that was current and puts the list on screen. commandAction restores
 * that displayable on every command and passes the chosen ActionItem to the handler only for a
 * select.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;

/**
 * A list of ActionItems (label and icon) to pick one from; the pick goes to the handler.
 */
public class SelectionList implements CommandListener {
    private final List list;
    private final Vector items;
    private final SelectionHandler handler;
    private Displayable previous;

    /** The two flags are not used by this list. */
    public SelectionList(SelectionHandler handler, String title, Vector items, boolean unused, boolean unused2) {
        this.handler = handler;
        this.items = items;
        list = new List(title, Choice.IMPLICIT);
        for (int i = 0; i < items.size(); ++i) {
            ActionItem item = (ActionItem) items.elementAt(i);
            Image icon = item.getIcon();
            // With region set, only the srcX/srcY/srcW/srcH part of the icon is shown; createImage
            // makes a new image of just that rectangle.
            if (icon != null && item.region) {
                icon = Image.createImage(icon, item.srcX, item.srcY, item.srcW, item.srcH, Sprite.TRANS_NONE);
            }
            list.append(item.getText(0), icon);
        }
        list.addCommand(ItemListScreen.backCommand);
        list.setCommandListener(this);
    }

    public void show() {
        Display display = Display.getDisplay(MORANGE.instance);
        previous = display.getCurrent();
        display.setCurrent(list);
    }

    /**
     * Back and select both return to the screen saved by show(). The list index maps straight to
     * the Vector index because entries were appended in Vector order, and a negative index (empty
     * list) reaches no handler.
     */
    public void commandAction(Command c, Displayable d) {
        Display.getDisplay(MORANGE.instance).setCurrent(previous);
        if (c == List.SELECT_COMMAND && list.getSelectedIndex() >= 0) {
            handler.onSelect(items.elementAt(list.getSelectedIndex()));
        }
    }
}
