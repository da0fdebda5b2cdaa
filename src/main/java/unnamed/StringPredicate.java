/*
 * Single-method test that accepts or rejects a string.
 */
package unnamed;

public interface StringPredicate 
{
    public boolean accepts(String s);
}
