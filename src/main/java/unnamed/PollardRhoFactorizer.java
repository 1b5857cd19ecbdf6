/*
 * Finds a nontrivial factor of a long with a Pollard rho search, using checkpoints at power-of-two
 * steps and a binary gcd.
 */
package unnamed;

import java.util.Random;

public class PollardRhoFactorizer implements Factorizer {
   public PollardRhoFactorizer() {
   }

   public long findFactor(long what) {
      return this.pollardRho(what);
   }

   /**
    * Binary gcd: shared factors of two are shifted out and restored at the end; gcd(12, 18) works
    * on 6 and 9, gets 3 and returns 6.
    */
   private long gcd(long a, long b) {
      int shift = Long.numberOfTrailingZeros(a | b);
      a >>= shift;
      b >>= shift;
      while(a != 0L && b != 0L) {
         while((1L & b) == 0L) {
            b >>= 1;
         }

         while((1L & a) == 0L) {
            a >>= 1;
         }

         if (a > b) {
            a -= b;
         } else {
            b -= a;
         }
      }

      return (b == 0L ? a : b) << shift;
   }

   /**
    * Runs up to three rounds, each with a random constant from 17 to 32, a random start and 2^18,
    * 2^19 or 2^20 steps. The checkpoint x jumps to the current value at each power-of-two step.
    * The method returns the smaller of g and n / g, for example 3 for n 15 and g 5.
    */
   private long pollardRho(long n) {
      Random rand = new Random();
      int iter = 0;
      long g = 0L;

      for(int i = 0; i < 3; ++i) {
         int q = (rand.nextInt(128) & 15) + 17;
         long x = (rand.nextInt(1000000000) + 1) % n;
         int m = 1 << i + 18;
         int y = 1;
         long z = x;

         while(y < m) {
            ++iter;
            // next = (q + z * z) mod n, multiplied by doubling to stay within long
            long next = q % n;
            long ys = z;

            for(; z != 0L; z >>= 1) {
               if ((1L & z) != 0L) {
                  next += ys;
                  if (next >= n) {
                     next -= n;
                  }
               }

               ys += ys;
               if (ys >= n) {
                  ys -= n;
               }
            }

            g = this.gcd(next < x ? x - next : next - x, n);
            if (g != 1L) {
               break;
            }

            x = (y - 1 & y) == 0 ? next : x;
            ++y;
            z = next;
         }

         if (g > 1L) {
            break;
         }
      }

      return Math.min(n / g, g);
   }
}
