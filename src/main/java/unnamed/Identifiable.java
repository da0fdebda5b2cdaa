/*
 * Declares one accessor that reports a count.
 */
package unnamed;

public interface Identifiable {
    int getCount();
}
