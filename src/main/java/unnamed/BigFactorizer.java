/*
 * Factors a value of at most 63 bits through the shared Pollard rho factorizer and rejects larger
 * values with ArithmeticException.
 */
package unnamed;

import java.math.BigInteger;

public class BigFactorizer {
   private static Factorizer factorizer = new PollardRhoFactorizer();

   public BigFactorizer() {
   }

   public static BigInteger factorize(BigInteger what) {
      if (what.bitLength() > 63) {
         throw new ArithmeticException("pq out of long range");
      }
      return new BigInteger("" + factorizer.findFactor(what.longValue()));
   }
}
