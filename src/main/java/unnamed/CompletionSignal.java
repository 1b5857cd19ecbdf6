/*
 * One-shot signal: the first set call stores a value and wakes waiting threads, and later calls
 * change nothing. await blocks until the signal arrives or until a deadline on TimeSync's synced
 * clock passes. The object is its own monitor, so waiting and setting take turns on one lock.
 */
package unnamed;

public class CompletionSignal {
    private final Object lock = this;

    private Object value;
    private boolean signaled = false;
    private int waiters = 0;

    public void set(Object value) {
        synchronized (lock) {
            if (!signaled) {
                this.value = value;
                signaled = true;
                // Waiters are counted so that notifyAll is skipped when no thread is blocked.
                if (waiters > 0) {
                    lock.notifyAll();
                }
            }
        }
    }

    public boolean await(long timeoutMillis) {
        try {
            return this.awaitInternal(timeoutMillis, false);
        } catch (InterruptedException e) {
            throw new InternalError("awaitUnInterrupt with InterruptedException");
        }
    }

    private boolean awaitInternal(long timeoutMillis, boolean interruptable) throws InterruptedException {
        long endTime = TimeSync.getInstance().getSyncedTime() + timeoutMillis;
        // A very large timeout overflows the sum to a negative number; treating that as no
        // deadline stops the wait from ending at once.
        if (endTime < 0) {
            endTime = Long.MAX_VALUE;
        }
        synchronized (lock) {
            if (signaled) {
                return signaled;
            } else if (timeoutMillis <= 0) {
                return signaled;
            }

            waiters++;
            try {
                for (; ; ) {
                    // wake up at least every 5 seconds to re-check the deadline
                    long timeout = Math.min(timeoutMillis, 5000L);
                    try {
                        lock.wait(timeout);
                    } catch (InterruptedException e) {
                        if (interruptable) {
                            throw e;
                        }
                    }
                    // Wakeups without a signal, whether from the 5-second cap or a swallowed
                    // interrupt, loop back until the deadline has passed.
                    if (signaled) {
                        return true;
                    }
                    if (endTime < TimeSync.getInstance().getSyncedTime()) {
                        return signaled;
                    }

                }
            } finally {
                waiters--;
            }
        }
    }
}
