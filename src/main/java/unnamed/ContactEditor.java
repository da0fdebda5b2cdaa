/*
 * Shows a form of five text fields prefilled from a ContactRecord. On Save it deletes the phone's
 * matching contact, copies the inputs into the record and writes it back through ContactWriter,
 * alerting on a nonzero result.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Edits a contact in a form; saving replaces the phone's contact and shows the new values.
 */
public final class ContactEditor implements CommandListener {
    private ContactRecord record;
    private TextField[] inputs = new TextField[5];
    private static final String[] LABELS = { "Name", "Email", "Mobile", "Office", "Home" };
    /**
     * These are the record slots for the inputs in LABELS order: Mobile goes to 3, Office to 5 and
     * Home to 4.
     */
    private static final byte[] FIELDS = { 0, 1, 3, 5, 4 };

    public void edit(ContactRecord contact) {
        record = contact;
        Form form = new Form(Strings.get("Edit"));
        for (int i = 0; i < inputs.length; i++) {
            // Input 1 takes an email, inputs 2 to 4 take phone numbers and input 0 takes any text.
            inputs[i] = new TextField(Strings.get(LABELS[i]), contact.getField(FIELDS[i]), 100, i == 1 ? TextField.EMAILADDR : (i > 1 ? TextField.PHONENUMBER : TextField.ANY));
            form.append(inputs[i]);
        }
        form.addCommand(ItemListScreen.saveCommand);
        form.addCommand(ItemListScreen.cancelCommand);
        form.setCommandListener(this);
        Display.getDisplay(MORANGE.instance).setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
        // Any command first returns to the main screens, so Cancel needs nothing more.
        Display.getDisplay(MORANGE.instance).setCurrent(MainCanvas.screens);
        if (c != ItemListScreen.saveCommand)
            return;
        ContactWriter writer = ContactWriter.getInstance();
        // This runs before set because remove finds phone contacts by the record's name and mobile
        // key, which the edit may change.
        writer.remove(record);
        record.set(inputs[0].getString(), inputs[1].getString(), inputs[2].getString(), inputs[3].getString(), inputs[4].getString());
        Vector v = new Vector();
        v.addElement(record);
        byte result = writer.write(v);
        if (result != 0)
            MainCanvas.screens.current.showAlert(ContactMessages.texts[result], 1);
        ContactScreen.refreshIfContact(record);
    }
}
