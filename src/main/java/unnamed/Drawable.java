package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Content painted by the canvas: it scrolls (the scroll bar shows where) and slides.
 */
public interface Drawable
{
   void paintContent(Graphics g);

   int getTotalHeight();

   int getViewHeight();

   int getScrollOffset();

   /** One step of a slide that the ScrollBar source runs. */
   void onSlideAnimation(int delta, Object source);
}
