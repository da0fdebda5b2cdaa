// Stand-in for the messenger's server (not to be had): part of the server replacement, see README.md.
package server;

import java.io.*;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

import unnamed.Message;
import unnamed.StreamUtil;
import unnamed.StringUtil;

/**
 * Replaces the server's browser side (packet type 20): renders page files from data/pages into the
 * item stream that ItemListScreen.loadContent reads, and serves images, audio and contact files.
 */
final class Pages
{
   private final Hub hub;
   private final File data;

   Pages(Hub hub) { this.hub = hub; this.data = hub.data; }

   /** One browser request; the reply (type 20, same context) carries the opcode answered. */
   void onRequest(Hub.Session s, String ctx, Message m) throws IOException
   {
      Vector e = m.elements;
      Hub.User u = s.user;
      byte[] reply = null;
      synchronized (hub)
      {
         switch (m.type)
         {
         case 1:
            reply = Hub.body(1, render(u, (String) e.elementAt(0), new HashMap<>()));
            break;
         case 2:
            Map<String, String> p = query((String) e.elementAt(3));
            byte[] d = (byte[]) e.elementAt(4);
            String type = (String) e.elementAt(5);
            if (d != null && d.length > 0)
            {
               p.put("size", "" + d.length);
               p.put("dataType", type);
               if (type.startsWith("application/mocontacts"))
               {
                  if (!"1".equals(p.get("import")) && !type.endsWith("import=1")) u.contacts.clear();
                  u.contacts.addAll(readContacts(d));
                  p.put("count", "" + u.contacts.size());
               }
               else
               {
                  u.upload = d;
                  u.uploadType = type;
               }
            }
            u.saved.putAll(p);
            reply = Hub.body(2, render(u, (String) e.elementAt(1), p));
            break;
         case 3:
            hub.cancel(s, (String) e.elementAt(0));
            break;
         case 5:
            reply = Hub.body(5, e.elementAt(0), e.elementAt(1), file(u, (String) e.elementAt(0), (String) e.elementAt(1)));
            break;
         case 9:
            for (int i = 2; i + 1 < e.size(); i += 2) u.saved.put((String) e.elementAt(i), (String) e.elementAt(i + 1));
            Vector out = new Vector();
            out.addElement(e.elementAt(0));
            List<String> keys = new ArrayList<>();
            keys.add((String) e.elementAt(0));
            for (String[] l : lines(name((String) e.elementAt(0)))) if (l[0].equals("onsave")) keys.add(abs((String) e.elementAt(0), l[1]));
            for (String k : keys)
            {
               out.addElement(k);
               out.addElement(render(u, k, new HashMap<>())[2]);
            }
            reply = Hub.body(9, out.toArray());
            break;
         case 10:
            String src = (String) e.elementAt(1);
            byte[] body = file(u, (String) e.elementAt(0), src);
            String ct = src.endsWith("@upload") ? u.uploadType : src.endsWith(".wav") ? "audio/x-wav" : src.endsWith(".mid") ? "audio/midi" : "application/mocontacts";
            reply = Hub.body(10, e.elementAt(0), src, ct, body);
            break;
         }
      }
      if (reply != null) hub.send(s, 20, ctx, reply);
   }

   static Map<String, String> query(String q) throws UnsupportedEncodingException
   {
      Map<String, String> m = new LinkedHashMap<>();
      if (q != null)
         for (String kv : q.split("&"))
            if (!kv.isEmpty())
            {
               int i = kv.indexOf('=');
               m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
      return m;
   }

   static String abs(String base, String ref) { return URI.create(base).resolve(ref.replace(" ", "%20")).toString(); }

   /** The page file name of a /page/NAME url, or null. */
   static String name(String url)
   {
      String path = URI.create(url).getPath();
      return path != null && path.matches("/page/[A-Za-z0-9_-]+") ? path.substring(6) : null;
   }

   List<String[]> lines(String name) throws IOException
   {
      List<String[]> out = new ArrayList<>();
      File f = new File(data, "pages/" + name + ".txt");
      if (name == null || !f.isFile()) return out;
      for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
      {
         line = line.trim();
         if (line.isEmpty() || line.startsWith("#")) continue;
         int sp = line.indexOf(' ');
         out.add(new String[] { sp < 0 ? line : line.substring(0, sp), sp < 0 ? "" : line.substring(sp + 1) });
      }
      return out;
   }

   /** A file of the data folder named by src (relative to the page); "@upload" is the user's last upload, "@mine" their contacts. */
   byte[] file(Hub.User u, String pageUrl, String src) throws IOException
   {
      if (src.equals("@upload") || src.endsWith("/@upload")) return u.upload == null ? new byte[0] : u.upload;
      String path = URI.create(abs(pageUrl, src)).getPath();
      List<String[]> contacts = u.contacts;
      if (!path.endsWith("/@mine"))
      {
         File f = new File(data, path).getCanonicalFile();
         if (!f.getPath().startsWith(data.getCanonicalPath()) || !f.isFile()) return new byte[0];
         if (!path.startsWith("/contacts/")) return Files.readAllBytes(f.toPath());
         contacts = new ArrayList<>();
         for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
            if (!l.startsWith("#") && !l.trim().isEmpty()) contacts.add(Arrays.copyOf(l.split("\\|", -1), 5));
      }
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      d.writeInt(contacts.size());
      for (String[] c : contacts)
         for (String v : c) d.writeUTF(v == null ? "" : v);
      return b.toByteArray();
   }

   static List<String[]> readContacts(byte[] d) throws IOException
   {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(d));
      List<String[]> out = new ArrayList<>();
      for (int n = in.readInt(); n > 0; n--)
         out.add(new String[] { in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF() });
      return out;
   }

   /** {finalUrl, contentType, body} for a page url; redirects are followed, params override saved values. */
   Object[] render(Hub.User u, String url, Map<String, String> params) throws IOException
   {
      List<String[]> page = lines(name(url));
      for (int hops = 0; hops < 5 && !page.isEmpty() && page.get(0)[0].equals("redirect"); hops++)
         page = lines(name(url = abs(url, page.get(0)[1])));
      Map<String, String> v = new HashMap<>(u.saved);
      v.putAll(query(URI.create(url).getRawQuery()));
      v.putAll(params);
      v.put("me", u.display);
      v.put("login", u.name);
      v.put("now", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
      v.put("root", abs(url, "/"));
      if (page.isEmpty())
      {
         page.add(new String[] { "title", "Not found" });
         page.add(new String[] { "text", "No page at " + url });
      }
      Page p = new Page();
      p.prop(4, url);
      StringBuilder script = new StringBuilder(), reply = new StringBuilder();
      ByteArrayOutputStream cmds = new ByteArrayOutputStream();
      Deque<String> open = new ArrayDeque<>();
      for (String[] l : page)
      {
         String[] f = fill(l[1], v).split(" \\| ", -1);
         String a = f[0], b = f.length > 1 ? f[1] : null, c = f.length > 2 ? f[2] : null;
         switch (l[0])
         {
         case "title": p.prop(1, a); break;
         case "caption": p.prop(2, a); break;
         case "icon": p.prop(3, file(u, url, a)); break;
         case "flags": p.prop(5, Integer.decode(a)); break;
         case "label": p.prop(9, a); break;
         case "expire": p.prop(11, Integer.parseInt(a)); break;
         case "script": script.append(script.length() > 0 ? "\r\n" : "").append(a); break;
         case "do": reply.append(reply.length() > 0 ? "\r\n" : "").append(a); break;
         case "command":
            StreamUtil.writeInt(cmds, 1);
            StreamUtil.writeBytes(cmds, StringUtil.toBytes(a));
            StreamUtil.writeBytes(cmds, StringUtil.toBytes(b));
            break;
         case "text": p.item(1, 2, a, 3, 1, 14, 2, 15, b == null ? null : Integer.decode(b)); break;
         case "link": p.item(1, 2, a, 3, c == null ? 1 : null, 11, b, 12, c, 14, 2); break;
         case "anchor": p.item(1, 9, a, 2, b, 14, 2); break;
         case "group":
            open.push("g");
            p.item(2, 2, 1, 3, (has(b, "collapsed") ? 1 : 0) | (has(b, "grid") ? 2 : 0), 4, a.isEmpty() ? null : a);
            break;
         case "block":
            open.push("b");
            p.item(4, 2, a, 3, 1 | (has(b, "collapsed") ? 2 : 0));
            break;
         case "end":
            if ("g".equals(open.poll())) p.item(2, 2, 2);
            else p.item(4, 3, 0);
            break;
         case "image":
            byte[] img = a.equals("@upload") && !StringUtil.startsWith(u.uploadType, "image") ? new byte[0] : file(u, url, a);
            if (img.length > 0) p.item(5, 2, img, 4, b == null ? null : Integer.valueOf(b));
            break;
         case "date":
            String dv = v.getOrDefault(a, f.length > 3 ? f[3] : "");
            p.item(3, 1, a, 2, b, 3, b, 4, Arrays.asList("time", "date", "datetime").indexOf(c) + 1,
               5, dv.matches("\\d+") ? Long.parseLong(dv) : System.currentTimeMillis());
            break;
         case "input": p.item(8, 1, a, 2, b, 3, v.getOrDefault(a, ""), 4, c == null ? 64 : Integer.parseInt(c)); break;
         case "note": p.item(6, 13, a); break;
         case "line": p.item(7, 2, 0); break;
         case "rooms":
            for (Hub.Room r : hub.rooms.values())
               p.item(1, 2, r.title + " (" + r.members.size() + ")", 3, 1, 11, "mochatroom:" + hub.enterRoom(r, false), 14, 2);
            break;
         case "contacts":
            for (String[] k : u.contacts) p.item(1, 2, k[0] + " " + k[2], 14, 2);
            break;
         }
      }
      if (script.length() > 0) p.prop(10, script.toString());
      if (cmds.size() > 0) p.prop(12, cmds.toByteArray());
      if (reply.length() > 0) return new Object[] { url, "application/moscript", StringUtil.toBytes(reply.toString()) };
      return new Object[] { url, "application/mopage", p.bytes() };
   }

   private static boolean has(String s, String w) { return s != null && s.contains(w); }

   /** ${key} from the values, \t as a TAB. */
   private static String fill(String s, Map<String, String> v)
   {
      StringBuilder b = new StringBuilder();
      int i = 0;
      for (int j; (j = s.indexOf("${", i)) >= 0; )
      {
         int k = s.indexOf('}', j);
         if (k < 0) break;
         b.append(s, i, j).append(v.getOrDefault(s.substring(j + 2, k), ""));
         i = k + 1;
      }
      return b.append(s.substring(i)).toString().replace("\\t", "\t");
   }

   /** The item stream: a prop list (ubyte count, count x (byte key, blob value)), then items (byte type + prop list). */
   private static final class Page
   {
      final List<Object> props = new ArrayList<>();
      final ByteArrayOutputStream items = new ByteArrayOutputStream();

      void prop(int key, Object value) { props.add(key); props.add(value); }

      void item(int type, Object... kv) throws IOException
      {
         items.write(type);
         list(items, Arrays.asList(kv));
      }

      byte[] bytes() throws IOException
      {
         ByteArrayOutputStream b = new ByteArrayOutputStream();
         list(b, props);
         items.writeTo(b);
         return b.toByteArray();
      }

      /** Pairs with a null value are left out. */
      static void list(ByteArrayOutputStream out, List<Object> kv) throws IOException
      {
         ByteArrayOutputStream b = new ByteArrayOutputStream();
         int n = 0;
         for (int i = 0; i < kv.size(); i += 2)
         {
            Object o = kv.get(i + 1);
            if (o == null) continue;
            n++;
            b.write((Integer) kv.get(i));
            ByteArrayOutputStream val = new ByteArrayOutputStream();
            if (o instanceof Integer) StreamUtil.writeInt(val, (Integer) o);
            else if (o instanceof Long) StreamUtil.writeLong(val, (Long) o);
            else if (o instanceof String) val.write(StringUtil.toBytes((String) o));
            else val.write((byte[]) o);
            StreamUtil.writeBlob(b, val.toByteArray());
         }
         out.write(n);
         b.writeTo(out);
      }
   }
}
