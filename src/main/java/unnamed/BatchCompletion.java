/*
 * Counts finished futures in a batch, releasing one semaphore permit for each, and sets the
 * completion signal once the count reaches the size of the future list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class BatchCompletion {
    private ArrayList<RpcFuture> futures;
    private AtomicInteger doneCount;
    private Semaphore semaphore;
    private CompletionSignal signal;

    public void onFutureDone() {
        int count = doneCount.incrementAndGet();
        semaphore.release();
        if (count >= futures.size()) {
            signal.set(null);
        }
    }
}
