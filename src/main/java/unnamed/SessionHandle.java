package unnamed;

/**
 * The session's event bus, the one AppState holds.
 */
public class SessionHandle extends EventBus {
}
