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
 * Writes an email (to a mailto: address or a contact) and sends it through the server from the
 * user's first account; busy while an email is being written or sent. Also deletes contacts from
 * the contact screen.
 */
public final class EmailController implements ResultListener, CommandListener, Runnable {
    private static EmailController instance;
    private String to;
    private TextField subject, text;
    private boolean busy;

    public static synchronized EmailController getInstance() {
        if (instance == null)
            instance = new EmailController();
        return instance;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Opens the email form for address; the other arguments are not used for email.
     */
    public void startRequest(String address, String method, String url, String auxUrl, Vector params, Object headers, boolean redirect) {
        if (busy)
            return;
        busy = true;
        to = address;
        Form form = new Form(Strings.get("Email") + ": " + address);
        subject = new TextField(Strings.get("Subject"), "", 200, TextField.ANY);
        text = new TextField(Strings.get("Text"), "", 2000, TextField.ANY);
        form.append(subject);
        form.append(text);
        form.addCommand(ItemListScreen.okCommand);
        form.addCommand(ItemListScreen.cancelCommand);
        form.setCommandListener(this);
        Display.getDisplay(MORANGE.instance).setCurrent(form);
    }

    public static void sendEmail(ContactRecord contact) {
        getInstance().startRequest(contact.getField((byte) 1), null, null, null, null, null, true);
    }

    public void commandAction(Command c, Displayable d) {
        Display.getDisplay(MORANGE.instance).setCurrent(MainCanvas.screens);
        if (c == ItemListScreen.okCommand)
            new Thread(this).start();
        else
            busy = false;
    }

    /**
     * Sends the email (type 3) and waits for the server's type-6 reply, which fills the waiting
     * account; flag 1 set there means it was not sent.
     */
    public void run() {
        Vector params = new Vector();
        params.addElement(to);
        params.addElement(subject.getString());
        params.addElement(text.getString());
        EmailAccount reply = new EmailAccount(0);
        reply.address = null;
        synchronized (reply) {
            MailController.getInstance().send((byte) 3, params, reply);
            try {
                reply.wait(30000);
            } catch (InterruptedException e) {
            }
        }
        boolean sent = reply.address != null && reply.getFlag((byte) 1) == 0;
        busy = false;
        MainCanvas.screens.current.showAlert(Strings.get(sent ? "Email sent." : "Could not send email."), 1);
    }

    /**
     * Deletes a contact from the phone.
     */
    public void deleteItem(ScreenItem item, boolean confirmed) {
        if (confirmed)
            ContactWriter.getInstance().remove((ContactRecord) item);
    }
}
