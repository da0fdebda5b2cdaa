package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Edits text in a TextBox, optionally with a smiley picker. OK gives the text to the callback
 * (and to the item if it is a TextInput), Cancel gives null.
 */
public class InputBox implements CommandListener, SelectionHandler {
    private final TextBox box;
    private final FormItem item;
    private final Command smileys = new Command(Strings.get("Smiley"), Command.SCREEN, 3);
    private BrowserCallback callback;
    private Displayable previous;

    /** constraints are lcdui TextField ones; item is the item being edited. */
    public InputBox(String title, String text, int maxSize, int constraints, FormItem item) {
        this.item = item;
        box = new TextBox(title, text, maxSize, constraints);
        box.addCommand(ItemListScreen.okCommand);
        box.addCommand(ItemListScreen.cancelCommand);
        box.setCommandListener(this);
    }

    public InputBox setSmileys(boolean on) {
        if (on) {
            box.addCommand(smileys);
        }
        return this;
    }

    /** callback may be null. */
    public void show(BrowserCallback callback) {
        this.callback = callback;
        Display display = Display.getDisplay(MORANGE.instance);
        previous = display.getCurrent();
        display.setCurrent(box);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == smileys) {
            SmileyItem.showPicker(this);
            return;
        }
        Display.getDisplay(MORANGE.instance).setCurrent(previous);
        String text = (c == ItemListScreen.okCommand) ? box.getString() : null;
        if (text != null && item instanceof TextInput) {
            ((TextInput) item).onEdited(text);
        }
        if (callback != null) {
            callback.onText(text);
        }
    }

    /** Inserts the picked smiley's code at the caret. */
    public void onSelect(Object picked) {
        String code = ((SmileyItem) picked).code;
        if (box.size() + code.length() <= box.getMaxSize()) {
            box.insert(code, box.getCaretPosition());
        }
        Display.getDisplay(MORANGE.instance).setCurrent(box);
    }
}
