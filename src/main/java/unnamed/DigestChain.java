package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 over several byte arrays in a row: update(a, b).digest() is SHA-1(a + b).
 */
public class DigestChain {
	private final MessageDigest digest;

	public DigestChain() {
		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public DigestChain reset() {
		digest.reset();
		return this;
	}

	/**
	 * Arrays are hashed in argument order with no separator, so update(ab) and update(a, b) give
	 * the same digest.
	 */
	public DigestChain update(byte[]... parts) {
		for (byte[] part : parts) {
			digest.update(part);
		}
		return this;
	}

	/** Ends the chain; the next update starts a new one. */
	public byte[] digest() {
		return digest.digest();
	}
}
