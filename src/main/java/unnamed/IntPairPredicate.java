/*
 * Declares two separate boolean tests, primary and secondary, over a pair of ints.
 */
package unnamed;

public interface IntPairPredicate
{
    boolean matchesPrimary(int a, int b);

    boolean matchesSecondary(int a, int b);
}
