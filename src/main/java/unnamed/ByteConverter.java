package unnamed;

/**
 * Byte array fields as numbers, in the frames' big-endian order.
 */
public class ByteConverter {
	/**
	 * Reads the 8 bytes from offset, which must fit in the array; 00 00 00 00 00 00 01 02 gives
	 * 258.
	 */
	public static long toLong(byte[] bytes, int offset) {
		long value = 0;
		for (int i = offset; i < offset + 8; i++) {
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}
}
