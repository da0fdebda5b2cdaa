package unnamed;

/**
 * An entry of a list that is not kept in the record store, such as a peer of a chat room.
 */
public abstract class ListEntry extends ScreenItem
{
   public ListEntry(ListScreen owner)
   {
      super(owner);
   }
}
