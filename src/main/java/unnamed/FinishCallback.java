/*
 * Single-method callback that signals some work has finished, with no result attached.
 */
package unnamed;

public interface FinishCallback {
    void onFinish();
}
