/*
 * The three outcomes an operation can report: success, error or timeout.
 */
package unnamed;

public enum ResultCode {
	SUCCESS, ERROR, TIMEOUT,
}
