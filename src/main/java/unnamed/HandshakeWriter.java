package unnamed;

import java.nio.charset.Charset;

/**
 * Reads and writes the wire fields of the RPC frames over a byte array with a cursor, big-endian.
 * A string or byte array with a length prefix is an int count followed by the bytes. Reads past
 * the end throw PackException; writes past the end throw IndexOutOfBoundsException.
 */
public class HandshakeWriter {
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private byte[] buffer;
	private int position;

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
		this.position = 0;
	}

	/**
	 * Like setBuffer, this resets the cursor to 0.
	 */
	public void wrap(byte[] buffer) {
		setBuffer(buffer);
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void writeByte(byte value) {
		buffer[position++] = value;
	}

	public void writeShort(short value) {
		// High byte first: 0x1234 is written as 0x12 then 0x34.
		writeByte((byte) (value >> 8));
		writeByte((byte) value);
	}

	public void writeInt(int value) {
		writeShort((short) (value >> 16));
		writeShort((short) value);
	}

	public void writeLong(long value) {
		// A long is two ints with the high half first, so it takes eight bytes in big-endian
		// order.
		writeInt((int) (value >> 32));
		writeInt((int) value);
	}

	public void writeBytes(byte[] bytes) {
		System.arraycopy(bytes, 0, buffer, position, bytes.length);
		position += bytes.length;
	}

	/** A null array is written as an empty one. */
	public void writeByteArray(byte[] bytes) {
		int length = bytes == null ? 0 : bytes.length;
		// The count is always written, so null and an empty array both give four zero bytes and
		// nothing after them.
		writeInt(length);
		if (length > 0) {
			writeBytes(bytes);
		}
	}

	public void writeLengthPrefixedBytes(byte[] bytes) {
		writeByteArray(bytes);
	}

	public void writeString(String value) {
		writeByteArray(value.getBytes(UTF_8));
	}

	public byte readByte() throws PackException {
		require(1);
		return buffer[position++];
	}

	public short readShort() throws PackException {
		require(2);
		return (short) (((buffer[position++] & 0xFF) << 8) | (buffer[position++] & 0xFF));
	}

	public int readInt() throws PackException {
		require(4);
		// The & 0xFFFF keeps a negative low short from spreading its sign over the high half;
		// bytes 00 01 FF FF read as 0x0001FFFF.
		return ((readShort() & 0xFFFF) << 16) | (readShort() & 0xFFFF);
	}

	public long readLong() throws PackException {
		require(8);
		// The mask keeps a negative low int from setting the upper 32 bits.
		return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
	}

	public byte[] readBytes(int length) throws PackException {
		// A negative count read from bad data is rejected before any array is allocated.
		if (length < 0) {
			throw new PackException(-2, "negative length " + length);
		}
		require(length);
		byte[] bytes = new byte[length];
		System.arraycopy(buffer, position, bytes, 0, length);
		position += length;
		return bytes;
	}

	public String readString() throws PackException {
		return new String(readBytes(readInt()), UTF_8);
	}

	private void require(int count) throws PackException {
		if (buffer == null || position + count > buffer.length) {
			throw new PackException(-2, "need " + count + " bytes at " + position + " of "
					+ (buffer == null ? 0 : buffer.length));
		}
	}
}
