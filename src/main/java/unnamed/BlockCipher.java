/*
 * Wraps a JCE AES cipher in ECB mode without padding, so each process call transforms exactly one
 * 16-byte block. init must run before process, and it fixes the direction and key until it runs
 * again.
 */
package unnamed;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One AES block at a time (CryptoUtils chains the blocks itself for IGE).
 */
public class BlockCipher {
	private static final int BLOCK_SIZE = 16;

	private Cipher cipher;

	public void init(boolean forEncryption, ByteBlock key) {
		try {
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec(key.getData(), "AES"));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public int process(byte[] in, int inOffset, byte[] out, int outOffset) {
		try {
			// The input needs 16 bytes from inOffset, and out needs room from outOffset.
			return cipher.update(in, inOffset, BLOCK_SIZE, out, outOffset);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
