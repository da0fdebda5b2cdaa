package unnamed;

/**
 * Turns pointer events into taps (select on press, activate on release), drags that scroll the
 * content, and presses on the scroll bar that jump to a position.
 */
public final class PointerHandler
{
   private ItemListScreen screen;
   private int startX, startY, startOffset;
   private boolean dragged, onBar;

   public final void attach(ItemListScreen s)
   {
      screen = s;
   }

   public final void press(int x, int y)
   {
      startX = x;
      startY = y;
      startOffset = screen.getScrollOffset();
      dragged = false;
      onBar = x >= MainCanvas.width - MainCanvas.getScrollBarWidth() - 4;
      if (onBar)
         screen.scrollToPosition(y, 0);
      else
         screen.handlePointerHit(x, y, 1);
   }

   public final void drag(int x, int y)
   {
      if (onBar)
      {
         screen.scrollToPosition(y, 0);
         return;
      }
      // Moves of less than 6 pixels still count as a tap.
      if (!dragged && Math.abs(y - startY) < 6 && Math.abs(x - startX) < 6)
         return;
      dragged = true;
      screen.scrollTo(startOffset - (y - startY));
   }

   public final void release(int x, int y)
   {
      if (!dragged && !onBar)
         screen.handlePointerHit(x, y, 2);
   }
}
