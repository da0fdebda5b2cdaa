package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The session with the server over HTTP: POST /login gives a session id, GET /poll returns the
 * queued packets (each after its int sequence number) and acknowledges those handled, POST /send
 * carries one message, POST /logout ends the session.
 */
public final class Connection
{
   public final PacketReceiver receiver;

   /** 1 while logged in, 0 otherwise. */
   public int status;

   private final String serverUrl;
   private String session;
   private HttpClient http = new HttpClient();
   private final HttpClient sender = new HttpClient();

   /** Read packets not yet handed out, each after its Integer sequence number. */
   private final Vector packets = new Vector();
   private int lastSeq;
   private int acked;

   /** Contexts given to send, by their key, for the replies. */
   private final Hashtable contexts = new Hashtable();

   public Connection(String serverUrl)
   {
      this.serverUrl = serverUrl;
      receiver = new PacketReceiver(this);
   }

   private byte[] request(String path, byte[] body, HttpClient client) throws IOException
      { return (byte[])client.requestUrl(null, serverUrl + path, body == null ? "GET" : "POST", null, body, null); }

   /** Logs in as the JAD's user and starts the receiver. */
   public final void open()
   {
      acked = 0;
      try
      {
         session = StringUtil.fromBytes(request("/login", StringUtil.toBytes(MORANGE.instance.userId), sender));
      }
      catch (IOException e)
      {
         MORANGE.instance.log.print("Login: " + e);
      }
      status = StringUtil.isEmpty(session) ? 0 : 1;
      receiver.start();
   }

   public final Packet readPacket() throws IOException
   {
      if (packets.isEmpty() && session != null)
      {
         byte[] data = request("/poll?s=" + session + "&ack=" + acked, null, http);
         ByteArrayInputStream in = new ByteArrayInputStream(data == null ? new byte[0] : data);
         while (in.available() > 0)
         {
            packets.addElement(new Integer(StreamUtil.readInt(in)));
            packets.addElement(new Packet(in));
         }
      }
      if (packets.isEmpty())
         return null;
      lastSeq = ((Integer)packets.elementAt(0)).intValue();
      Packet packet = (Packet)packets.elementAt(1);
      packets.removeElementAt(0);
      packets.removeElementAt(0);
      return packet;
   }

   /** The last packet handed out is handled; the next poll tells the server. */
   public final void acknowledge()
      { acked = lastSeq; }

   /** Starts over with a fresh HTTP client; packets read but not handed out are polled again. */
   public final void resetConnection()
   {
      http = new HttpClient();
      packets.removeAllElements();
   }

   /** Forgets the session the server has ended. */
   public final void clearSession()
   {
      session = null;
      status = 0;
      packets.removeAllElements();
   }

   /** Logs out and stops the receiver. */
   public final void disconnect()
   {
      receiver.stop();
      try
      {
         request("/logout?s=" + session, new byte[0], sender);
      }
      catch (IOException e)
      {
         MORANGE.instance.log.print("Logout: " + e);
      }
      clearSession();
   }

   /**
    * Sends msg as a packet of the given type. A reply carries key as its context; ctx is kept
    * for it under that key (getContext).
    */
   public final void send(String key, int type, int count, Message msg, Object ctx)
   {
      if (key != null && ctx != null)
         contexts.put(key, ctx);
      try
      {
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         msg.writeTo(body);
         byte[] message = body.toByteArray();
         body.reset();
         StreamUtil.writeInt(body, type);
         StreamUtil.writeBytes(body, StringUtil.toBytes(StringUtil.normalize(key)));
         StreamUtil.writeInt(body, count);
         StreamUtil.writeBlob(body, message);
         request("/send?s=" + session, body.toByteArray(), sender);
      }
      catch (IOException e)
      {
         MORANGE.instance.log.print("Send: " + e);
      }
   }

   public final Object getContext(String key)
      { return contexts.get(key); }

   /** The reply under key has been taken in; its context is dropped. */
   public final void markRead(String key)
      { contexts.remove(key); }

   /** The request under key is given up; a late reply finds no context. */
   public final void cancel(String key)
      { contexts.remove(key); }
}
