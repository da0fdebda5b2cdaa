package unnamed;

/**
 * Base of the result listener interfaces.
 */
public interface ResultBase
{
}
