/*
 * Returns the unadjusted wall-clock time in milliseconds for deadlines and send and receive
 * stamps.
 */
package unnamed;

public class SystemClock {
    public static long currentTime() {
        return System.currentTimeMillis();
    }
}
