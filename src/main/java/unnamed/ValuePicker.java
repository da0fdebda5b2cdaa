/*
 * Builds one lcdui Form per picker and shows it over whatever screen is current. open seeds the
 * date field and the hour and minute choices from a time. commandAction puts the earlier screen
 * back and, on OK, merges the date field's day with the chosen hour and minute into a millisecond
 * value for the listener. open must run before any command arrives, since it sets both the
 * listener and the screen to return to.
 */
package unnamed;

import Main.MORANGE;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

/**
 * Picks a time (format 1), date (2) or both (3) and reports it to the listener. The time is set with
 * two choices: the emulator's DateField does not return an edited time from getDate().
 */
public class ValuePicker implements CommandListener {
    private final Form form;
    private final DateField field;
    /**
     * The two choices back the time that the DateField cannot return; 130 fills them so that an
     * entry's index equals its hour or minute.
     */
    private final ChoiceGroup hour = new ChoiceGroup(Strings.get("Hour"), Choice.POPUP), minute = new ChoiceGroup(Strings.get("Minute"), Choice.POPUP);
    private Displayable previous;
    private ValueChangeListener listener;

    public ValuePicker(String caption, int format) {
        form = new Form(caption);
        field = new DateField(null, DateField.DATE);
        // Format 1 shows only the choices, 2 only the date field and 3 both. The field is still
        // set in open and read in commandAction when it is not appended, so for format 1 the day
        // comes from the value given to open.
        if (format != 1) form.append(field);
        if (format != 2) { form.append(hour); form.append(minute); }
        // One loop fills both: hour gets entries 00 to 23 and minute 00 to 59. Each is two digits,
        // so index 7 reads "07".
        for (int i = 0; i < 60; ++i) { if (i < 24) hour.append((i < 10 ? "0" : "") + i, null); minute.append((i < 10 ? "0" : "") + i, null); }
        form.addCommand(ItemListScreen.okCommand);
        form.addCommand(ItemListScreen.cancelCommand);
        form.setCommandListener(this);
    }

    /** Shows the picker at value (0: now). */
    public void open(long value, ValueChangeListener listener) {
        this.listener = listener;
        Calendar c = Calendar.getInstance();
        // A value of 0 means the current time, so a field with no value opens at now.
        c.setTime(new Date(value == 0 ? System.currentTimeMillis() : value));
        field.setDate(c.getTime());
        // The index selected is the value itself, for example 14:05 selects hour index 14 and
        // minute index 5.
        hour.setSelectedIndex(c.get(Calendar.HOUR_OF_DAY), true);
        minute.setSelectedIndex(c.get(Calendar.MINUTE), true);
        Display display = Display.getDisplay(MORANGE.instance);
        // This is the screen restored by commandAction.
        previous = display.getCurrent();
        display.setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
        // Runs for OK and Cancel alike, before the listener is called.
        Display.getDisplay(MORANGE.instance).setCurrent(previous);
        // Cancel, or a date field with no date, leaves the listener uncalled, so the caller keeps
        // its old value.
        if (c == ItemListScreen.okCommand && field.getDate() != null) {
            Calendar k = Calendar.getInstance();
            k.setTime(field.getDate());
            // Only hour and minute are replaced; seconds and milliseconds stay as the field's date
            // had them.
            k.set(Calendar.HOUR_OF_DAY, hour.getSelectedIndex());
            k.set(Calendar.MINUTE, minute.getSelectedIndex());
            listener.updateValue(k.getTime().getTime());
        }
    }
}
