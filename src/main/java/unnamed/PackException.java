package unnamed;

/**
 * A frame or payload that can't be read: short data, a bad header or a bad checksum.
 */
@SuppressWarnings("serial")
public class PackException extends Exception {
	/**
	 * HandshakeWriter uses -2 for both short data and negative lengths.
	 */
	private final int code;

	public PackException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
