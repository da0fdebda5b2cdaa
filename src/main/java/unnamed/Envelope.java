package unnamed;

/**
 * Holds the header attribute of a relay message.
 */
public final class Envelope
{
   public final Attribute inner;

   public Envelope(Attribute inner)
      { this.inner = inner; }
}
