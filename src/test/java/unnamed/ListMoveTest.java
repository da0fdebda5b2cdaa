/*
 * Drives one long item list through key presses, a held key, an anchor link, a paging flag and
 * pointer taps, then checks a second list that holds a collapsible block. Each step asserts on the
 * selection, scroll offset, popup or clipboard that the step before left, so the steps must run in
 * this order on the same screen. Where the effect comes from another thread, such as key repeats,
 * popups or screen changes, the test polls with waitFor instead of asserting at once.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Keys, held keys, paging, the right column, taps, the link menu, anchors and collapsing groups. */
public class ListMoveTest
{
   /**
    * Sets the attributes and URL before addItem, so the list has them when it lays the item out.
    * Returns what addItem returns, so callers can chain setId or a cast.
    */
   static FormItem add(ItemListScreen s, FormItem item, int attributes, String url)
   {
      item.attributes = attributes;
      item.url = url;
      return s.addItem(item);
   }

   @Test
   public void movesThroughAList() throws Exception
   {
      AppHarness.start("alice");
      ItemListScreen s = new ItemListScreen("T", null, false);
      add(s, new TextItem(s, "left", 0), 1, "http://h/a").setId("top");
      // The test below expects RIGHT from index 0 to reach this attribute-8 row and LEFT to return
      // to index 0.
      add(s, new TextItem(s, "right", 0), 8, "http://h/b");
      // This group has kind 1 and flags 1. After refreshItems, the item that follows it is hidden
      // until FIRE on the group.
      GroupItem g = (GroupItem)add(s, new GroupItem(s), 1, null);
      g.kind = 1;
      g.flags = 1;
      g.title = "G";
      FormItem inner = add(s, new TextItem(s, "inner", 0), 1, "http://h/in");
      ((GroupItem)add(s, new GroupItem(s), 1, null)).kind = 2;
      // Forty more rows make the list taller than the view, so a held key scrolls and the paging
      // check has a row below the bottom.
      for (int i = 0; i < 40; i++)
         add(s, new TextItem(s, "row " + i, 0), 1, "http://h/" + i);
      s.show();
      AppHarness.waitFor(() -> AppHarness.current() == s, 15000);
      // refreshItems recomputes visibility, and the visible flag is read right after it.
      s.refreshItems();
      assertFalse(inner.visible);

      assertEquals(0, s.selectedIndex);
      AppHarness.press(Canvas.RIGHT);
      assertEquals(1, s.selectedIndex);
      AppHarness.press(Canvas.LEFT);
      assertEquals(0, s.selectedIndex);
      // DOWN from the first row goes past the right-column row straight to the group.
      AppHarness.press(Canvas.DOWN);
      assertSame(g, s.getSelectedItem());
      AppHarness.press(Canvas.FIRE);
      // FIRE expands the group, and a second refreshItems recomputes inner's visible flag before
      // it is read.
      s.refreshItems();
      assertTrue(inner.visible);
      AppHarness.press(Canvas.DOWN);
      assertSame(inner, s.getSelectedItem());

      // A press made before a new repeat thread first waits is still dispatched.
      int key = MainCanvas.screens.getKeyCode(Canvas.DOWN);
      KeyRepeatThread fresh = new KeyRepeatThread(MainCanvas.screens);
      fresh.keyPressed(key);
      fresh.keyReleased(key);
      // One dispatched DOWN is enough to move the selection off inner.
      AppHarness.waitFor(() -> s.getSelectedItem() != inner, 5000);

      // DOWN is held on the shared screens object until repeats pass index 20. It is released
      // before the scroll check, so no repeat lands after it.
      MainCanvas.screens.keyPressed(key);
      AppHarness.waitFor(() -> s.selectedIndex > 20, 15000);
      MainCanvas.screens.keyReleased(key);
      assertTrue(s.getScrollOffset() > 0);

      // "#top" jumps to the item whose id was set to "top" at the start, and the call returns
      // true. That item is the first row, so the offset goes back to 0.
      assertTrue(s.handleUrl(null, "#top"));
      assertEquals(0, s.getScrollOffset());

      // Flag 0x20 is set only around one RIGHT press. With it, RIGHT from 0 moves to the last row
      // whose bottom fits in the view, and the next row would cross the bottom. The flag is
      // cleared so it does not affect the taps that follow.
      s.flags |= 0x20;
      s.setSelectedIndex(0);
      AppHarness.press(Canvas.RIGHT);
      int last = s.selectedIndex;
      int bottom = s.getViewHeight();
      assertTrue(last > 5 && s.getItemScreenY(last) + s.getItemHeight(last) <= bottom && s.getItemScreenY(last + 1) + s.getItemHeight(last + 1) > bottom);
      s.flags &= ~0x20;

      FormItem row = s.getItem(last);
      // Screen y is the title height plus the row's top in list coordinates minus the scroll
      // offset, and +2 puts the tap just inside the row. For example, title 20, top 300 and scroll
      // 250 give y 72.
      int y = s.getTitleHeight() + row.top - s.getScrollOffset() + 2;
      // The selection is reset to 0 first, so the assertion shows that the tap itself selected the
      // row.
      s.setSelectedIndex(0);
      MainCanvas.screens.pointerPressed(row.x + 3, y);
      MainCanvas.screens.pointerReleased(row.x + 3, y);
      // A tap on a row with a URL opens a popup whose second command is copy-link. Picking it puts
      // the row's URL in the clipboard.
      AppHarness.waitFor(() -> s.popup != null, 15000);
      assertSame(row, s.getSelectedItem());
      assertEquals(ActionCommand.copyLinkCommand, s.popup.commands.elementAt(1));
      s.pickCommand(ActionCommand.copyLinkCommand);
      assertEquals(row.url, MainCanvas.clipboard);

      // FIRE opens the popup again. Its first command opens the link, which shows as a BrowserPage
      // with the row's URL.
      AppHarness.press(Canvas.FIRE);
      assertNotNull(s.popup);
      s.pickCommand((javax.microedition.lcdui.Command)s.popup.commands.elementAt(0));
      AppHarness.waitFor(() -> AppHarness.current() instanceof BrowserPage, 15000);
      assertEquals(row.url, ((BrowserPage)AppHarness.current()).getUrl());

      // The link item is put only in the block's body, not added to the list. After refreshItems
      // it still has its own x and top, so it can be tapped like a row.
      ItemListScreen t = new ItemListScreen("B", null, false);
      CollapsibleItem block = (CollapsibleItem)add(t, new CollapsibleItem(t), 1, null);
      block.flags = 1;
      block.body = new java.util.Vector();
      TextItem link = new TextItem(t, "in block", 0);
      link.url = "http://h/blk";
      block.body.addElement(link);
      t.show();
      AppHarness.waitFor(() -> AppHarness.current() == t, 15000);
      t.refreshItems();
      y = t.getTitleHeight() + link.top - t.getScrollOffset() + 2;
      MainCanvas.screens.pointerPressed(link.x + 3, y);
      MainCanvas.screens.pointerReleased(link.x + 3, y);
      AppHarness.waitFor(() -> t.popup != null, 15000);
      t.pickCommand(ActionCommand.copyLinkCommand);
      assertEquals("http://h/blk", MainCanvas.clipboard);
      // Copying the link left the block expanded. A tap on the block's own row then collapses it.
      assertFalse(block.isCollapsed());
      y = t.getTitleHeight() + block.top - t.getScrollOffset() + 2;
      MainCanvas.screens.pointerPressed(block.x + 3, y);
      MainCanvas.screens.pointerReleased(block.x + 3, y);
      AppHarness.waitFor(() -> block.isCollapsed(), 15000);
   }
}
