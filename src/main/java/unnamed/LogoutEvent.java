package unnamed;

/**
 * Posted when the user signs out, so the lists holding the account's rows can empty themselves.
 */
public class LogoutEvent {
}
