package unnamed;

/**
 * Posted when all friend-request messages have been cleared on the server.
 */
public class ClearAuthMsgEvent {
}
