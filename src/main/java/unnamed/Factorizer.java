/*
 * Abstraction for finding one factor of a long value.
 */
package unnamed;

public interface Factorizer {
   long findFactor(long n);
}
