/*
 * Supplies random bytes from one shared SecureRandom through generateSeed, synchronized on that
 * instance.
 */
package unnamed;

import java.security.SecureRandom;

public final class SecureRandomUtils {
   private static SecureRandom random = new SecureRandom();

   public SecureRandomUtils() {
   }

   public static byte[] randomBytes(int count) {
      synchronized(random) {
         return random.generateSeed(count);
      }
   }
}
