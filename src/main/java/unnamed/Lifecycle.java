package unnamed;

/**
 * A screen's life on the canvas: it is shown, hidden and left.
 */
public interface Lifecycle
{
   void onShown();

   void onHidden();

   void onExit();
}
