/*
 * Stand-in for the phone's SMS network: the "sms://" protocol of Connector.open (the emulator has none).
 * Each message sent is appended as one line "number TAB text" to the outbox file
 * (system property sms.outbox, default ${user.home}/sms-outbox.txt).
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Connection implements org.microemu.cldc.ClosedConnection, MessageConnection {

    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.number = name.substring("sms://".length());
        return c;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        String file = System.getProperty("sms.outbox", System.getProperty("user.home") + "/sms-outbox.txt");
        Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
        try {
            w.write(number + "\t" + ((Text) message).text.replace('\n', ' ') + "\n");
        } finally {
            w.close();
        }
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        String text = "";

        public void setPayloadText(String text) {
            this.text = text == null ? "" : text;
        }
    }
}
