package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Talks to the server's email service (packet type 21): asks for the accounts and sends emails.
 * Replies (ServerResponse 6 or 8) go to the accounts screen, with the object waiting for them.
 */
public final class MailController implements PacketProcessor {
    public static final int PACKET_TYPE = 21;
    private static MailController instance;

    private MailController() {
        MORANGE.instance.connection.receiver.registerProcessor(PACKET_TYPE, this);
    }

    public static synchronized MailController getInstance() {
        if (instance == null)
            instance = new MailController();
        return instance;
    }

    /**
     * Asks for the full account list (type 8).
     */
    public void reload() {
        send((byte) 8, new Vector(), null);
    }

    /**
     * Sends a request; the reply to it is handed on together with waiter.
     */
    void send(byte type, Vector params, Object waiter) {
        MORANGE.instance.connection.send(StreamUtil.nextId(), PACKET_TYPE, 0, new Message().create(type, params), waiter);
    }

    public Message parsePacket(int type, InputStream in) throws IOException {
        return new ServerResponse().readFrom(in);
    }

    public void processMessage(String context, Message m) {
        if (!(m instanceof ServerResponse))
            return;
        Object waiter = MORANGE.instance.connection.getContext(context);
        MORANGE.instance.connection.markRead(context);
        EmailAccountsScreen.getInstance().processEmailAccount((ServerResponse) m, waiter);
    }
}
