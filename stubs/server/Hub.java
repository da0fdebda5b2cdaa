// Stand-in for the messenger's server (not to be had): part of the server replacement, see README.md.
package server;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import unnamed.Message;
import unnamed.StreamUtil;
import unnamed.StringUtil;

/**
 * Replaces the messaging server's state: users, sessions with their packet queues, chat rooms
 * (packet type 13), friends (14), sysinfo (18), kicks and email accounts (21).
 */
final class Hub
{
   static final class User
   {
      String name, pass, display;
      int jid;
      boolean disabled;
      final Set<String> friends = new LinkedHashSet<>();
      final List<String[]> mail = new ArrayList<>(); // {address, name}
      final Map<String, String> saved = new HashMap<>(); // browser form values
      final List<byte[]> offline = new ArrayList<>(); // friend bodies kept while offline
      final Set<Integer> lastRooms = new LinkedHashSet<>();
      List<String[]> contacts = new ArrayList<>(); // uploaded: name, email, mobile, office, home
      byte[] upload;
      String uploadType;
   }

   static final class Room
   {
      int id;
      String key, title;
      final List<Session> members = new ArrayList<>();
   }

   static final class Session
   {
      final String id;
      final User user;
      final String base; // http://host:port as the client reached us
      final LinkedList<Object[]> queue = new LinkedList<>(); // {Integer seq, String ctx, byte[] packet}
      int seq;
      boolean ended;
      long seen = System.currentTimeMillis();

      Session(String id, User user, String base) { this.id = id; this.user = user; this.base = base; }
   }

   final File data;
   final Map<String, User> users = new LinkedHashMap<>();
   final Map<Integer, Room> rooms = new TreeMap<>();
   final Map<String, Session> sessions = new LinkedHashMap<>();
   private int nextJid = 1000;

   Hub(File data) throws IOException
   {
      this.data = data;
      for (String[] f : table("users.txt", 6))
      {
         User u = new User();
         u.name = f[0]; u.pass = f[1]; u.jid = Integer.parseInt(f[2]);
         u.disabled = "disabled".equals(f[3]); u.display = f[5];
         if (!"-".equals(f[4])) u.friends.addAll(Arrays.asList(f[4].split(",")));
         users.put(u.name, u);
         nextJid = Math.max(nextJid, u.jid + 1);
      }
      for (String[] f : table("rooms.txt", 3))
      {
         Room r = new Room();
         r.id = Integer.parseInt(f[0]); r.key = f[1]; r.title = f[2];
         rooms.put(r.id, r);
      }
      for (String[] f : table("mail.txt", 3))
         if (users.containsKey(f[0])) users.get(f[0]).mail.add(new String[] { f[1], f[2] });
   }

   /** Lines of a data file split on spaces into n fields (the last takes the rest); '#' lines skipped. */
   List<String[]> table(String file, int n) throws IOException
   {
      List<String[]> out = new ArrayList<>();
      for (String line : Files.readAllLines(new File(data, file).toPath(), StandardCharsets.UTF_8))
         if (!line.trim().isEmpty() && !line.startsWith("#")) out.add(line.trim().split(" +", n));
      return out;
   }

   synchronized User user(String name)
   {
      User u = users.get(name);
      if (u == null)
      {
         u = new User();
         u.name = u.display = name; u.pass = ""; u.jid = nextJid++;
         users.put(name, u);
      }
      return u;
   }

   synchronized Session byUser(String name)
   {
      for (Session s : sessions.values())
         if (s.user.name.equals(name) && !s.ended) return s;
      return null;
   }

   // ---- encoding (project codec: Message tags, StreamUtil str/blob) ----

   /** A body: the type byte and tagged elements; a String[] element is a peer ('p'), a StringBuilder a contact ('c'). */
   static byte[] body(int type, Object... el) throws IOException
   {
      Vector plain = new Vector();
      int i = 0;
      for (; i < el.length && !(el[i] instanceof String[] || el[i] instanceof StringBuilder); i++) plain.addElement(el[i]);
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      new Message().create((byte) type, plain).writeTo(b);
      DataOutputStream d = new DataOutputStream(b);
      for (; i < el.length; i++)
         if (el[i] instanceof StringBuilder)
         {
            d.write('c');
            StreamUtil.writeBytes(d, StringUtil.toBytes(el[i].toString()));
         }
         else
         {
            String[] p = (String[]) el[i]; // userId, nick, then label/data pairs
            d.write('p');
            d.writeUTF(p[0]); d.writeUTF(p[1]); d.write((p.length - 2) / 2);
            for (int k = 2; k < p.length; k++) d.writeUTF(p[k]);
         }
      return b.toByteArray();
   }

   static byte[] packet(int kind, int type, String ctx, byte[] payload) throws IOException
   {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      b.write(kind);
      StreamUtil.writeInt(b, type);
      StreamUtil.writeBytes(b, StringUtil.toBytes(ctx == null ? "" : ctx));
      b.write(0);
      StreamUtil.writeBlob(b, payload);
      return b.toByteArray();
   }

   void queue(Session s, int kind, int type, String ctx, byte[] payload)
   {
      if (s == null) return;
      try
      {
         byte[] p = packet(kind, type, ctx, payload);
         synchronized (s)
         {
            s.queue.add(new Object[] { ++s.seq, ctx == null ? "" : ctx, p });
            s.notifyAll();
         }
      }
      catch (IOException e)
      {
         throw new UncheckedIOException(e);
      }
   }

   void send(Session s, int type, String ctx, byte[] body) { queue(s, 0, type, ctx, body); }

   // ---- sessions ----

   synchronized Session login(String name, String base)
   {
      Session old = byUser(name);
      if (old != null)
      {
         queue(old, 5, 0, "", new byte[] { 1 });
         end(old, false);
      }
      Session s = new Session(StreamUtil.nextId() + Integer.toHexString(new Random().nextInt()), user(name), base);
      sessions.put(s.id, s);
      System.out.println("login " + name + " -> " + s.id);
      try
      {
         User u = s.user;
         for (String f : u.friends)
            roster(s, user(f));
         for (byte[] b : u.offline) send(s, 14, "", b);
         u.offline.clear();
         status(u);
      }
      catch (IOException e)
      {
         throw new UncheckedIOException(e);
      }
      return s;
   }

   String entry(User u) { return u.jid + "\t" + u.display + "\t" + (byUser(u.name) != null ? 1 : 0); }

   /** Sends a friend's roster entry (friend type 1, kind 3, read as online), then its status (type 9) when the friend is not logged in. */
   void roster(Session s, User f) throws IOException
   {
      send(s, 14, "", body(1, f.jid, (byte) 3, StringUtil.toBytes(entry(f))));
      if (byUser(f.name) == null) send(s, 14, "", body(9, new StringBuilder(entry(f))));
   }

   /** Tells the user's online friends the user's status (friend type 9). */
   synchronized void status(User u) throws IOException
   {
      for (String f : u.friends)
         send(byUser(f), 14, "", body(9, new StringBuilder(entry(u))));
   }

   /** Ends a session: leaves its rooms (kept for a later rejoin), tells friends; kicked sessions keep their queue for one poll. */
   synchronized void end(Session s, boolean remove)
   {
      if (!sessions.containsKey(s.id)) return;
      s.ended = true;
      if (remove || s.queue.isEmpty()) sessions.remove(s.id);
      try
      {
         for (Room r : rooms.values())
            if (r.members.contains(s))
            {
               s.user.lastRooms.add(r.id);
               leave(s, r);
            }
         status(s.user);
      }
      catch (IOException e)
      {
         throw new UncheckedIOException(e);
      }
      System.out.println("end " + s.user.name + " " + s.id);
      synchronized (s) { s.notifyAll(); }
   }

   /** Queued packets after ack; waits up to 15 s when none; an ended session is dropped after its last answer. */
   byte[] poll(Session s, int ack) throws IOException, InterruptedException
   {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      boolean last;
      synchronized (s)
      {
         s.seen = System.currentTimeMillis();
         while (!s.queue.isEmpty() && (Integer) s.queue.getFirst()[0] <= ack) s.queue.removeFirst();
         if (s.queue.isEmpty() && !s.ended) s.wait(15000);
         for (Object[] q : s.queue)
         {
            StreamUtil.writeInt(b, (Integer) q[0]);
            b.write((byte[]) q[2]);
         }
         // read with the answer: a session ended after the answer was made keeps its queue for the next poll
         last = s.ended;
      }
      if (last) synchronized (this) { sessions.remove(s.id); }
      return b.toByteArray();
   }

   /** Drops a queued, unsent reply for a cancelled browser request. */
   void cancel(Session s, String ctx)
   {
      synchronized (s) { s.queue.removeIf(q -> ctx.equals(q[1])); }
   }

   /** Keep-alive: a ping (sysinfo action 0, kind 1) to every session without one queued; silent sessions end. */
   synchronized void tick()
   {
      for (Session s : new ArrayList<>(sessions.values()))
      {
         if (System.currentTimeMillis() - s.seen > 90000)
            end(s, true);
         else if (!s.ended)
         {
            boolean has;
            synchronized (s) { has = s.queue.stream().anyMatch(q -> ((byte[]) q[2])[0] == 1); }
            if (!has) queue(s, 1, 18, "", new byte[] { 0 });
         }
      }
   }

   // ---- incoming messages ----

   synchronized void onMessage(Session s, int type, String ctx, Message m) throws IOException
   {
      Vector e = m.elements;
      if (type == 13) room(s, ctx, m.type, e);
      else if (type == 14) friend(s, m.type, e);
      else if (type == 21) mail(s, ctx, m.type, e);
   }

   private void room(Session s, String ctx, int op, Vector e) throws IOException
   {
      Room r = op == 1 ? null : rooms.get(e.elementAt(0));
      switch (op)
      {
      case 1: // online: invite back to the rooms left by a lost session
         for (Integer id : s.user.lastRooms) invite(s, rooms.get(id));
         s.user.lastRooms.clear();
         break;
      case 9:
         byte result = (byte) (r == null ? 1 : !"-".equals(r.key) && !r.key.equals(e.elementAt(1)) ? 2 : r.members.contains(s) ? 3 : 0);
         send(s, 13, ctx, body(9, result, e.elementAt(0)));
         if (result != 0) break;
         for (Session o : r.members) send(o, 13, "", body(18, r.id, peer(s)));
         r.members.add(s);
         break;
      case 10:
         if (r != null) leave(s, r);
         s.user.lastRooms.remove(e.elementAt(0));
         break;
      case 11:
         List<Object> peers = new ArrayList<>();
         if (r != null) for (Session o : r.members) peers.add(peer(o));
         send(s, 13, ctx, body(11, peers.toArray()));
         break;
      case 12:
         if (r == null || !r.members.contains(s)) break;
         for (Session o : r.members)
            if (o != s) send(o, 13, "", body(17, r.id, s.user.name, "", (byte) 0, e.elementAt(3), e.elementAt(4)));
         break;
      case 47:
         if (r != null) send(s, 13, ctx, body(47, r.id, r.title + ": " + r.members.size() + " online"
            + ("-".equals(r.key) ? "" : ", key needed")));
         break;
      }
   }

   private void leave(Session s, Room r) throws IOException
   {
      if (!r.members.remove(s)) return;
      for (Session o : r.members) send(o, 13, "", body(19, r.id, peer(s)));
   }

   private String[] peer(Session s)
   {
      String n = s.user.name;
      return new String[] { n, s.user.display, "Profile", s.base + "/page/profile?name=" + n, "Add friend", "AddFriend?username=" + n };
   }

   /** The room's EnterRoom? params; an invitation carries the join key, a page link does not. */
   String enterRoom(Room r, boolean key) { return "EnterRoom?roomId=" + r.id + "\ttitle=" + r.title + (key && !"-".equals(r.key) ? "\tkey=" + r.key : ""); }

   void invite(Session s, Room r) throws IOException
   {
      if (r != null) send(s, 13, "", body(45, enterRoom(r, true)));
   }

   /** A notice (44) in a room's colour style to every member. */
   synchronized int notice(Room r, String text) throws IOException
   {
      for (Session o : r.members) send(o, 13, "", body(44, r.id, 0x0000C0, (byte) 0, StringUtil.toBytes(text)));
      return r.members.size();
   }

   private void friend(Session s, int op, Vector e) throws IOException
   {
      User me = s.user;
      if (op == 2) // friend request by user name
      {
         User u = users.get(e.elementAt(0));
         if (u == null || u == me)
         {
            sysinfo(s, "Friends", "No user " + e.elementAt(0) + ".");
            return;
         }
         me.friends.add(u.name);
         u.friends.add(me.name);
         roster(s, u);
         roster(byUser(u.name), me);
      }
      else if (op == 1) // text or image to a friend
      {
         int jid = (Integer) e.elementAt(0);
         for (User u : users.values())
            if (u.jid == jid && me.friends.contains(u.name))
            {
               byte[] b = body(1, me.jid, e.elementAt(1), e.elementAt(2));
               Session to = byUser(u.name);
               if (to != null) send(to, 14, "", b);
               else u.offline.add(b);
            }
      }
   }

   /** ServerResponse body: byte type, int count, count x (UTF address, UTF name, byte removed). */
   static byte[] accounts(int type, List<String[]> list, int removed) throws IOException
   {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      d.write(type);
      d.writeInt(list.size());
      for (String[] a : list)
      {
         d.writeUTF(a[0]); d.writeUTF(a[1]); d.write(removed);
      }
      return b.toByteArray();
   }

   private void mail(Session s, String ctx, int op, Vector e) throws IOException
   {
      List<String[]> mine = s.user.mail;
      if (op == 8) send(s, 21, ctx, accounts(8, mine, 0));
      else if (op == 3)
      {
         boolean ok = !mine.isEmpty();
         send(s, 21, ctx, accounts(6, Collections.singletonList(ok ? mine.get(0) : new String[] { "", "" }), ok ? 0 : 1));
         if (!ok) return;
         for (User u : users.values())
            for (String[] a : u.mail)
               if (a[0].equalsIgnoreCase((String) e.elementAt(0)))
                  sysinfo(byUser(u.name), "Mail from " + mine.get(0)[0], e.elementAt(1) + "\n" + e.elementAt(2));
      }
   }

   /** Sysinfo action 5: title and text on a message screen. */
   void sysinfo(Session s, String title, String text) throws IOException
   {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      b.write(5);
      StreamUtil.writeBytes(b, StringUtil.toBytes(title));
      StreamUtil.writeBytes(b, StringUtil.toBytes(text));
      send(s, 18, "", b.toByteArray());
   }
}
