package unnamed;

/**
 * A list page that its host can ask to reload.
 */
public interface Refreshable {
    /**
     * It returns nothing, so the host cannot learn whether the reload succeeded.
     */
    void refresh();
}
