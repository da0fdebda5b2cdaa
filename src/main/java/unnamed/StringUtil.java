/*
 * Converts between strings and UTF-8 bytes, falling back to the platform encoding when UTF-8 is
 * unavailable. Null-tolerant tests and defaults, plain text replacement, percent-encoding, number
 * and query parsing, and a width-clipped draw build on these.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * String helpers: UTF-8 bytes, null-safe tests, parameters and one drawing helper.
 */
public final class StringUtil
{
   /** The second part of the sysinfo hello (PayloadMessage type 3). */
   public static final String DEFAULT_PART = "default";

   public static byte[] toBytes(String s)
   {
      try
      {
         return s.getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         // Without UTF-8 support the platform default encoding is used, so non-ASCII bytes can
         // differ between devices.
         return s.getBytes();
      }
   }

   /** Null for null. */
   public static String fromBytes(byte[] b)
      { return b == null ? null : bytesToString(b, 0, b.length); }

   public static String bytesToString(byte[] b, int off, int len)
   {
      try
      {
         return new String(b, off, len, "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         return new String(b, off, len);
      }
   }

   public static boolean isEmpty(String s)
      { return s == null || s.length() == 0; }

   public static boolean startsWith(String s, String prefix)
      { return s != null && s.startsWith(prefix); }

   public static boolean endsWith(String s, String suffix)
      { return s != null && s.endsWith(suffix); }

   public static int indexOf(String s, String sub, int from)
      { return s == null ? -1 : s.indexOf(sub, from); }

   public static boolean equal(String a, String b)
      { return a == null ? b == null : a.equals(b); }

   /**
    * When either side is null, the result is true only if both are null.
    */
   public static boolean equalsText(String a, String b, boolean ignoreCase)
      { return a == null || b == null ? a == b : ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b); }

   /** "" for null. */
   public static String normalize(String s)
      { return s == null ? "" : s; }

   /** "" for null, for joining into a text. */
   public static String safe(String s)
      { return normalize(s); }

   public static String coalesce(String s, String other)
      { return isEmpty(s) ? other : s; }

   /**
    * Replaces every occurrence from left to right; e.g. replace("a.b.c", ".", "-") appends "a-"
    * (start 2), then "b-" (start 4), then the tail "c", giving "a-b-c".
    */
   public static String replace(String s, String from, String to)
   {
      StringBuffer sb = new StringBuffer();
      int start = 0;
      for (int i; (i = s.indexOf(from, start)) >= 0; start = i + from.length())
         sb.append(s.substring(start, i)).append(to);
      return sb.append(s.substring(start)).toString();
   }

   /**
    * Works on UTF-8 bytes, so each byte outside letters, digits and "-_.~" becomes %XX in
    * upper-case hex; a space (0x20) becomes "%20". The & 0xFF keeps c in 0..255, so c >> 4 and c &
    * 15 index the 16-character table.
    */
   public static String urlEncode(String s)
   {
      byte[] b = toBytes(s);
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < b.length; i++)
      {
         char c = (char)(b[i] & 0xFF);
         if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0)
            sb.append(c);
         else
            sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
      }
      return sb.toString();
   }

   /** dflt for a missing or bad number. */
   public static int parseInt(String s, int radix, int dflt)
   {
      try
      {
         return Integer.parseInt(s, radix);
      }
      catch (Exception e)
      {
         return dflt;
      }
   }

   /** Puts each name=value of the query (entries split by separator) into out. */
   public static void parseParams(String query, Hashtable out, String separator)
   {
      // The loop runs while start <= length so the entry after the last separator is read. E.g.
      // "a=1&b=2" with "&": end 3 puts a=1 and start becomes 4; then no separator, end 7 puts b=2
      // and start 8 stops. Entries without '=' before their end are skipped, and a repeated name
      // keeps its last value.
      for (int start = 0; start <= query.length(); )
      {
         int end = query.indexOf(separator, start);
         if (end < 0)
            end = query.length();
         int eq = query.indexOf('=', start);
         if (eq >= 0 && eq < end)
            out.put(query.substring(start, eq), query.substring(eq + 1, end));
         start = end + separator.length();
      }
   }

   /** Draws s[start, end), cut to the characters that fit in maxWidth. */
   public static void drawString(String s, int start, int end, int maxWidth, Graphics g, int x, int y, Font font)
   {
      // Drops characters from the end one at a time until the rest fits; if no single character
      // fits, end reaches start and nothing is drawn.
      while (end > start && font.substringWidth(s, start, end - start) > maxWidth)
         end--;
      g.setFont(font);
      g.drawSubstring(s, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
   }
}
