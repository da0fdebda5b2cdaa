/*
 * Stand-in for WMA (JSR 120/205) javax.wireless.messaging.MessageConnection, which the emulator lacks.
 * Opened by Connector.open("sms://<number>") through the stand-in org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
