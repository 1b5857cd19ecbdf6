/*
 * Event carrying one flag for whether loading is on.
 */
package unnamed;

public class LoadingStateEvent {
    public boolean enabled = false;
    public LoadingStateEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
