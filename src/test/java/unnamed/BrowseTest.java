/*
 * Drives the browser end to end against the local server. The helpers build page URLs, wait until
 * a page has loaded and been laid out, follow a link by selecting its text and pressing FIRE, and
 * pick a screen command by its label. The single test goes from index to groups, expands a
 * collapsible block, goes back with key code -7, then forward with the news expiry forced to zero
 * so a cached copy shows while a fresh load runs, and finally reloads.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Pages are requested, rendered, cached, followed, gone back and forward, reloaded and refreshed. */
public class BrowseTest
{
   static String url(String name) { return "http://localhost:" + AppHarness.port + "/page/" + name; }

   static BrowserPage waitPage(String name) throws Exception
   {
      // waitSettled requires all four conditions to hold for more than five polls in a row. A page
      // that briefly matches while its layout or its load is still pending is therefore not
      // returned.
      AppHarness.waitSettled(() -> AppHarness.current() instanceof BrowserPage && url(name).equals(((BrowserPage)AppHarness.current()).getUrl())
         && !((BrowserPage)AppHarness.current()).items.isEmpty() && !((BrowserPage)AppHarness.current()).layoutPending
         && ((BrowserPage)AppHarness.current()).controller.loadingPage == null, 10000);
      return (BrowserPage)AppHarness.current();
   }

   static void follow(BrowserPage p, String text)
   {
      // When several items carry the text, the last one ends up selected. When none does, the old
      // selection stays and FIRE acts on it.
      for (int i = 0; i < p.items.size(); i++)
         if (p.items.elementAt(i) instanceof TextItem && text.equals(((TextItem)p.items.elementAt(i)).content))
            p.setSelectedIndex(i);
      AppHarness.press(Canvas.FIRE);
   }

   static void pick(BrowserPage p, String label)
   {
      // The command list is rebuilt on each check, and every command whose label matches is
      // picked.
      for (int i = 0; i < p.buildCommandList().size(); i++)
         if (label.equals(((Command)p.buildCommandList().elementAt(i)).getLabel()))
            p.pickCommand((Command)p.buildCommandList().elementAt(i));
   }

   static int count(BrowserPage p, Class<?> c)
   {
      int n = 0;
      for (int i = 0; i < p.items.size(); i++)
         n += c.isInstance(p.items.elementAt(i)) ? 1 : 0;
      return n;
   }

   @Test
   public void browsesRendersCachesAndKeepsHistory() throws Exception
   {
      AppHarness.start("alice");
      BrowserScreen.getInstance().openUrl(url("index"), true);
      BrowserPage index = waitPage("index");
      assertTrue(RecordCache.hasData(url("index")));
      assertEquals("Home", index.label);
      TextItem hello = (TextItem)index.items.elementAt(0);
      // The first text item and the form item after it are expected on the same line, sharing one
      // top.
      assertEquals(hello.top, ((FormItem)index.items.elementAt(1)).top);

      follow(index, "Groups, blocks and images");
      BrowserPage groups = waitPage("groups");
      assertEquals(3, count(groups, IconItem.class));
      int i = 0;
      while (!(groups.items.elementAt(i) instanceof CollapsibleItem))
         i++;
      groups.setSelectedIndex(i);
      CollapsibleItem more = (CollapsibleItem)groups.getSelectedItem();
      assertTrue(more.isCollapsed());
      int h = more.getHeight();
      AppHarness.press(Canvas.FIRE);
      // The selected item growing past its collapsed height shows the body was laid out after FIRE
      // expanded it.
      AppHarness.waitFor(() -> !groups.layoutPending && groups.getSelectedItem().getHeight() > h, 15000);
      assertEquals("Hidden until opened. ", ((TextItem)more.body.elementAt(0)).content);

      // Key code -7 is expected to lead back to the index page, as the next line waits for.
      MainCanvas.screens.dispatchKey(-7);
      BrowserPage back = waitPage("index");
      assertNull(back.controller.loadingPage);
      follow(back, "News (expires after 20 s)");
      waitPage("news");
      MainCanvas.screens.dispatchKey(-7);
      waitPage("index");

      // Zero for the news URL makes going forward show the cached copy while a new load starts;
      // the non-null loadingPage at 372 checks this.
      BrowserController.expiryTimes.put(url("news"), new Integer(0));
      BrowserPage cached;
      // The refresh's reply waits on the controller until the page shown from the cache has been read.
      synchronized (((BrowserPage)AppHarness.current()).controller)
      {
         pick((BrowserPage)AppHarness.current(), "Forward");
         cached = (BrowserPage)AppHarness.current();
         assertEquals(url("news"), cached.getUrl());
         assertNotNull(cached.controller.loadingPage);
      }
      // The refreshed page replaces the cached one as the current screen once its load has
      // finished.
      AppHarness.waitFor(() -> AppHarness.current() != cached && cached.controller.loadingPage == null, 10000);
      assertEquals(url("news"), ((BrowserPage)AppHarness.current()).getUrl());

      BrowserPage shown = (BrowserPage)AppHarness.current();
      pick(shown, "Reload");
      // Reload drops the cache entry at once; it is written again only after the reloaded page
      // arrives, as 381 waits for.
      assertFalse(RecordCache.hasData(url("news")));
      waitPage("news");
      AppHarness.waitFor(() -> RecordCache.hasData(url("news")), 10000);
   }
}
