package unnamed;

import Main.MORANGE;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * Runs the slide of a screen (each step goes to onSlideAnimation with this as the source) and
 * paints the scroll bar.
 */
public final class ScrollBar
{
   private final Drawable target;
   private int remaining;
   private TimerTask task;

   public ScrollBar(Drawable target)
   {
      this.target = target;
   }

   /** Slides by distance pixels, a third of what is left on each 40 ms step. */
   public final synchronized void scrollBy(int distance)
   {
      remaining += distance;
      if (task != null)
         return;
      task = new TimerTask()
      {
         public final void run()
         {
            step();
         }
      };
      MORANGE.instance.timer.schedule(task, 0, 40);
   }

   private void step()
   {
      int d;
      synchronized (this)
      {
         d = (remaining / 3 != 0) ? remaining / 3 : remaining;
         remaining -= d;
         if (remaining == 0 && task != null)
         {
            task.cancel();
            task = null;
         }
      }
      if (d != 0)
         target.onSlideAnimation(d, this);
   }

   /** Paints the bar at the right edge; nothing when the content fits the view. */
   public static void paint(Graphics g, Drawable d, int top, int trackHeight)
   {
      int total = d.getTotalHeight();
      if (total <= d.getViewHeight() || total <= 0)
         return;
      int w = MainCanvas.getScrollBarWidth();
      int x = MainCanvas.width - w;
      int thumb = Math.max(6, trackHeight * d.getViewHeight() / total);
      g.setColor(0xDDDDDD);
      g.fillRect(x, top, w, trackHeight);
      g.setColor(0x666666);
      g.fillRect(x, top + (trackHeight - thumb) * d.getScrollOffset() / Math.max(1, total - d.getViewHeight()), w, thumb);
   }
}
