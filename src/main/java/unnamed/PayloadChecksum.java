package unnamed;

import java.util.zip.Checksum;

/**
 * CRC-16 (polynomial 0x8005, bit-reflected, start 0) of a frame's payload; the frame header keeps
 * its low 16 bits.
 */
public class PayloadChecksum implements Checksum {
	private int crc = 0;

	@Override
	public void update(int b) {
		crc ^= b & 0xFF;
		for (int bit = 0; bit < 8; bit++) {
			// 0xA001 is 0x8005 with its bits reversed, which is the form used when shifting right.
			crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
	}

	@Override
	public void update(byte[] bytes, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			// The byte is sign-extended to an int, and update(int) strips that with & 0xFF.
			update(bytes[i]);
		}
	}

	@Override
	public long getValue() {
		// The value never exceeds 16 bits, since it starts at 0 and only shifts right.
		return crc;
	}

	@Override
	public void reset() {
		crc = 0;
	}
}
