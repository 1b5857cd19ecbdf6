/*
 * Process-wide source of request sequence ids, created lazily with double-checked locking on a
 * volatile field.
 */
package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeqIdGenerator {
    private static Logger log = LoggerFactory.getLogger(SeqIdGenerator.class);
    private static volatile SeqIdGenerator instance;

    private int seq = 0;

    public static SeqIdGenerator getInstance() {
        if (instance == null) {
            synchronized (SeqIdGenerator.class) {
                if (instance == null)
                    instance = new SeqIdGenerator();
            }
        }
        return instance;

    }

    /**
     * Counts from 1 to 65535 and then wraps to 1, so 0 is never returned; the short cast turns
     * values above 32767 negative, so 40000 becomes -25536.
     */
    public short nextSeq() {
        synchronized (this) {
            seq++;
            if (seq >= 65536) {
                seq = 1;
            }
            return (short) seq;
        }
    }
}
