package unnamed;

/**
 * A message on screen whose text can be changed while it shows.
 */
public interface Notice
{
   void update(String text);
}
