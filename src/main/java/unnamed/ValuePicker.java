package unnamed;

import Main.MORANGE;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Picks a time (format 1), date (2) or both (3) and reports it to the listener.
 */
public class ValuePicker implements CommandListener {
    private final Form form;
    private final DateField field;
    private final Command ok = new Command(Strings.get("OK"), Command.OK, 1);
    private final Command cancel = new Command(Strings.get("Cancel"), Command.CANCEL, 2);
    private Displayable previous;
    private ValueChangeListener listener;

    public ValuePicker(String caption, int format) {
        form = new Form(caption);
        field = new DateField(null, format == 1 ? DateField.TIME : format == 2 ? DateField.DATE : DateField.DATE_TIME);
        form.append(field);
        form.addCommand(ok);
        form.addCommand(cancel);
        form.setCommandListener(this);
    }

    /** Shows the picker at value (0: now). */
    public void open(long value, ValueChangeListener listener) {
        this.listener = listener;
        field.setDate(new Date(value == 0 ? System.currentTimeMillis() : value));
        Display display = Display.getDisplay(MORANGE.instance);
        previous = display.getCurrent();
        display.setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
        Display.getDisplay(MORANGE.instance).setCurrent(previous);
        if (c == ok && field.getDate() != null) {
            listener.updateValue(field.getDate().getTime());
        }
    }
}
