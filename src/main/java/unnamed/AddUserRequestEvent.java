package unnamed;

/**
 * Posted when a friend request has been sent.
 */
public class AddUserRequestEvent {
}
