package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** The SmsSender that SmsSupport loads once the WMA classes are present. */
public final class WmaSmsSender implements SmsSender {

    public final void send(String to, String text) throws Exception {
        MessageConnection mc = (MessageConnection) Connector.open("sms://" + to);
        try {
            TextMessage m = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
            m.setPayloadText(text);
            mc.send(m);
        } finally {
            // Runs in finally, so the connection is closed even when building or sending the
            // message throws.
            mc.close();
        }
    }
}
