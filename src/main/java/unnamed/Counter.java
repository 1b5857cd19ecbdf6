/*
 * Mutable holder for one int that callers can share and update in place.
 */
package unnamed;

public class Counter {
	public int value;
}
