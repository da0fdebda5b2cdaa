// Stand-in for the messenger's server (not to be had): part of the server replacement, see README.md.
package server;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.Message;
import unnamed.StreamUtil;
import unnamed.StringUtil;

/**
 * Replaces the messenger's server, which can't be had: the HTTP transport (login, poll, send,
 * logout), the PA auth/reset URL, pages over plain HTTP, keep-alive pings and an operator console
 * on standard input. Start: java -cp target/classes:<microemu-midp jar> server.Server [port] [dataDir]
 */
public final class Server
{
   private static Hub hub;
   private static Pages pages;

   public static void main(String[] args) throws Exception
   {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 8180;
      start(port, new File(args.length > 1 ? args[1] : "stubs/server/data"));
      System.out.println("listening on " + port + "; type help");
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
      for (String line; (line = in.readLine()) != null; )
      {
         try
         {
            System.out.println(console(line.trim()));
         }
         catch (Exception e)
         {
            System.out.println("error: " + e);
         }
      }
   }

   /** Starts the HTTP side without the console (the tests start it so). */
   public static void start(int port, File dataDir) throws IOException
   {
      hub = new Hub(dataDir);
      pages = new Pages(hub);
      HttpServer http = HttpServer.create(new InetSocketAddress(port), 50);
      http.setExecutor(Executors.newCachedThreadPool());
      http.createContext("/", Server::handle);
      http.start();
      Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(hub::tick, 20, 20, TimeUnit.SECONDS);
   }

   private static void handle(HttpExchange ex) throws IOException
   {
      byte[] out = new byte[0];
      String type = "application/octet-stream";
      try
      {
         String path = ex.getRequestURI().getPath();
         Map<String, String> q = Pages.query(ex.getRequestURI().getRawQuery());
         byte[] body = readAll(ex.getRequestBody());
         Hub.Session s;
         synchronized (hub) { s = hub.sessions.get(q.get("s")); }
         if (path.equals("/login"))
            out = StringUtil.toBytes(hub.login(StringUtil.fromBytes(body).trim(), "http://" + ex.getRequestHeaders().getFirst("Host")).id);
         else if (path.equals("/poll") && s != null)
            out = hub.poll(s, Integer.parseInt(q.getOrDefault("ack", "0")));
         else if (path.equals("/send") && s != null)
         {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
            int t = d.readInt();
            String ctx = StringUtil.fromBytes(StreamUtil.readString(d));
            d.readInt(); // count
            Message m = new Message().readFrom(new ByteArrayInputStream(StreamUtil.readBlob(d)));
            if (t == 20) pages.onRequest(s, ctx, m);
            else hub.onMessage(s, t, ctx, m);
         }
         else if (path.equals("/logout") && s != null)
            hub.end(s, true);
         else if (path.equals("/pa"))
         {
            String user = ex.getRequestHeaders().getFirst("user");
            out = StringUtil.toBytes(pa(user != null ? user : q.get("user")));
            type = "text/xml";
         }
         else if (path.startsWith("/page/"))
         {
            Object[] r;
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> p = ct != null && ct.startsWith("application/x-www-form-urlencoded") ? Pages.query(StringUtil.fromBytes(body)) : new HashMap<>();
            synchronized (hub)
            {
               Hub.User guest = hub.user("guest");
               guest.saved.putAll(p);
               r = pages.render(guest, "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI(), p);
            }
            type = (String) r[1];
            out = (byte[]) r[2];
         }
      }
      catch (Exception e)
      {
         System.out.println("request " + ex.getRequestURI() + ": " + e);
      }
      ex.getResponseHeaders().set("Content-Type", type);
      // HttpClient asks for "Connection: Close", which the JDK's HttpURLConnection leaves out: the answer closes instead.
      ex.getResponseHeaders().set("Connection", "close");
      ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
      ex.getResponseBody().write(out);
      ex.close();
   }

   private static byte[] readAll(InputStream in) throws IOException
   {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
      return b.toByteArray();
   }

   /**
    * The PA URL, user name in the "user" header (JAD PA_U). "name": auth check, result code 1020
    * with token 1 (active) or 2 (disabled), 1024 unknown user, 1001 no user. "name,resetPwd=pw":
    * the password is reset and "resetPassword=0" (PA_RR) answered only when the user exists.
    */
   static String pa(String arg)
   {
      synchronized (hub)
      {
         if (arg == null || arg.trim().isEmpty()) return "<result><resultCode>1001</resultCode></result>";
         int i = arg.indexOf(",resetPwd=");
         Hub.User u = hub.users.get((i < 0 ? arg : arg.substring(0, i)).trim().toLowerCase());
         if (i >= 0)
         {
            if (u == null) return "resetPassword=1";
            u.pass = arg.substring(i + 10);
            System.out.println("password reset for " + u.name);
            return "resetPassword=0";
         }
         if (u == null) return "<result><resultCode>1024</resultCode></result>";
         return "<result><resultCode>1020</resultCode><token>" + (u.disabled ? 2 : 1) + "</token></result>";
      }
   }

   /** Operator commands; the answer is printed. */
   public static String console(String line) throws IOException
   {
      String[] w = line.split(" +", 3);
      synchronized (hub)
      {
         Hub.Session s = w.length > 1 ? hub.byUser(w[1]) : null;
         switch (w[0])
         {
         case "who":
            StringBuilder b = new StringBuilder();
            for (Hub.Session o : hub.sessions.values()) b.append(o.user.name).append(' ').append(o.id).append(o.ended ? " (ended)\n" : "\n");
            for (Hub.Room r : hub.rooms.values()) b.append("room ").append(r.id).append(' ').append(r.title).append(": ").append(r.members.size()).append('\n');
            return b.toString().trim();
         case "msg":
            if (s == null || w.length < 3) break;
            String[] t = w[2].split(" \\| ", 2);
            hub.sysinfo(s, t[0], t.length > 1 ? t[1] : "");
            return "sent";
         case "kick":
            if (s == null) break;
            hub.queue(s, 5, 0, "", new byte[] { (byte) (w.length > 2 ? Integer.parseInt(w[2]) : 0) });
            hub.end(s, false);
            return "kicked";
         case "invite":
            if (s == null || w.length < 3) break;
            hub.invite(s, hub.rooms.get(Integer.valueOf(w[2])));
            return "invited";
         case "notice":
            Hub.Room r = w.length > 2 ? hub.rooms.get(Integer.valueOf(w[1])) : null;
            if (r == null) break;
            return "to " + hub.notice(r, w[2]) + " members";
         case "mail":
            if (w.length < 3) break;
            Hub.User u = hub.user(w[1]);
            String[] a = w[2].split(" ", 2);
            String[] acc = { a[0], a.length > 1 ? a[1] : a[0] };
            u.mail.removeIf(x -> x[0].equals(acc[0]));
            u.mail.add(acc);
            hub.send(s, 21, "", Hub.accounts(6, Collections.singletonList(acc), 0));
            return "added";
         case "unmail":
            if (w.length < 3) break;
            List<String[]> m = hub.user(w[1]).mail;
            m.removeIf(x -> x[0].equals(w[2]));
            hub.send(s, 21, "", Hub.accounts(8, m, 0));
            return "removed";
         case "":
            return "";
         }
      }
      return "commands: who | msg USER TITLE | TEXT | kick USER 1|2|0 | invite USER ROOM | notice ROOM TEXT"
         + " | mail USER ADDRESS NAME | unmail USER ADDRESS";
   }
}
