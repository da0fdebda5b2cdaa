/*
 * Checks that smiley codes in page text become IconItems set on the same row right after the
 * preceding text. It also drives the quick-input box through its Smiley picker and checks the
 * chosen code comes back as an icon on the reply page. A second test calls parseSmileys directly
 * and traces how text is split, how codes match and which row attributes each piece keeps.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;

/** Smiley codes in page text become inline icons; the input box's smiley picker inserts one. */
public class SmileysTest
{
   @BeforeClass
   public static void start() throws Exception
   {
      AppHarness.start("alice");
   }

   static BrowserPage open(String page, String title) throws Exception
   {
      BrowserScreen.getInstance().openUrl("http://localhost:" + AppHarness.port + "/page/" + page, true);
      // More than two items means the page text has been split into text and icons.
      AppHarness.waitFor(() -> AppHarness.current() instanceof BrowserPage && title.equals(((BrowserPage) AppHarness.current()).title)
         && ((BrowserPage) AppHarness.current()).items.size() > 2, 10000);
      return (BrowserPage) AppHarness.current();
   }

   @Test
   public void pageTextShowsSmileysInlineAndThePickerInsertsOne() throws Exception
   {
      BrowserPage p = open("smileys", "Smileys");
      TextItem smiles = (TextItem) p.items.elementAt(0);
      IconItem smile = (IconItem) p.items.elementAt(1);
      assertEquals("Smiles ", smiles.content);
      assertEquals(":)", smile.text);
      assertEquals(smiles.top, smile.top);
      // The icon shares the text's top and starts at or after the text's right edge.
      assertTrue(smile.x >= smiles.x + smiles.width);
      assertEquals(":D", ((IconItem) p.items.elementAt(3)).text);

      p = open("media", "Media");
      for (int i = 0; i < p.items.size(); i++)
         if (String.valueOf(((FormItem) p.items.elementAt(i)).url).startsWith("quickinput"))
            ((FormItem) p.items.elementAt(i)).activate();
      Display d = Display.getDisplay(MORANGE.instance);
      AppHarness.waitFor(() -> d.getCurrent() instanceof TextBox, 15000);
      AppHarness.command("Smiley");
      AppHarness.waitFor(() -> d.getCurrent() instanceof List, 15000);
      List list = (List) d.getCurrent();
      // The picker has 23 entries. Choosing index 1 and then the harness's null command returns to
      // the box with ":D" added after "Hi".
      assertEquals(23, list.size());
      assertEquals("\\frozen", list.getString(20));
      list.setSelectedIndex(1, true);
      AppHarness.command(null);
      AppHarness.waitFor(() -> d.getCurrent() instanceof TextBox, 15000);
      assertEquals("Hi:D", ((TextBox) d.getCurrent()).getString());
      AppHarness.command("OK");
      AppHarness.waitFor(() -> AppHarness.current() instanceof BrowserPage && "You said".equals(((BrowserPage) AppHarness.current()).title), 10000);
      Vector said = ((BrowserPage) AppHarness.current()).items;
      assertEquals(":D", ((IconItem) said.elementAt(1)).text);
   }

   @Test
   public void splittingKeepsRowFlagsAtTheEndsAndMatchesCodesIgnoringCase() throws Exception
   {
      Vector v = new Vector();
      // "a:-Ob(h)" with attributes 3 gives a, :-O, b and (H). The "(h)" matches ignoring case, and
      // the icon carries the upper-case code. Attribute 3 is split so the first piece keeps 1, the
      // last keeps 2 and the middle pieces get 0. The return value is the last text item.
      TextItem last = SmileyItem.parseSmileys(null, v, "a:-Ob(h)", -1, -1, 3, -1, -1, null, false);
      assertEquals(4, v.size());
      assertEquals("a", ((TextItem) v.elementAt(0)).content);
      assertEquals(":-O", ((IconItem) v.elementAt(1)).text);
      assertSame(last, v.elementAt(2));
      assertEquals("b", last.content);
      assertEquals("(H)", ((IconItem) v.elementAt(3)).text);
      int[] flags = { 1, 0, 0, 2 };
      for (int i = 0; i < 4; i++)
         assertEquals(flags[i], ((FormItem) v.elementAt(i)).attributes);
      v.removeAllElements();
      // Text with no codes comes back as one item holding the whole text and all of its
      // attributes.
      assertEquals("no codes: ; ( |", SmileyItem.parseSmileys(null, v, "no codes: ; ( |", -1, -1, 2, -1, -1, null, false).content);
      assertEquals(2, ((FormItem) v.elementAt(0)).attributes);
   }
}
