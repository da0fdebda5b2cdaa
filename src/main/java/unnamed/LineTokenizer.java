/*
 * Walks a string with a cursor and returns the runs of characters found between delimiter
 * characters.
 */
package unnamed;

/**
 * Splits a text at any of the delimiter characters; empty pieces are skipped.
 */
public final class LineTokenizer
{
   private final String text;
   private final String delimiters;
   private int pos;

   public LineTokenizer(String text, String delimiters)
   {
      this.text = text;
      this.delimiters = delimiters;
   }

   public final boolean hasMore()
   {
      while (pos < text.length() && delimiters.indexOf(text.charAt(pos)) >= 0)
         pos++;
      return pos < text.length();
   }

   public final String next()
   {
      // Leading delimiters are skipped first. For "a,,b" with "," the calls return "a" and then
      // "b", and an exhausted tokenizer returns an empty string.
      hasMore();
      int start = pos;
      while (pos < text.length() && delimiters.indexOf(text.charAt(pos)) < 0)
         pos++;
      return text.substring(start, pos);
   }
}
