package unnamed;

import java.math.BigInteger;

public class BigFactorizer {
   private static Factorizer factorizer = new PollardRhoFactorizer();

   public BigFactorizer() {
   }

   /**
    * Only the low 64 bits of what reach the factorizer, via longValue.
    */
   public static BigInteger factorize(BigInteger what) {
      return new BigInteger("" + factorizer.findFactor(what.longValue()));
   }
}
