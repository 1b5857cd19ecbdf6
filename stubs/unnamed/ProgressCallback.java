// Stand-in for the renamed cloud upload manager's progress callback.
package unnamed;

public interface ProgressCallback {
    void onProgress(String key, double percent);
}
