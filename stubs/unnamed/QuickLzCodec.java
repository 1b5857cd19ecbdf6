// Stand-in for the QuickLZ codec (not served on Maven Central): compresses with java.util.zip's Deflater instead.
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class QuickLzCodec {
	/** level 1 to 3 as for QuickLZ; Deflater takes it as its own level. */
	public static byte[] compress(byte[] data, int level) {
		// Output is zlib data, which real QuickLZ cannot decompress.
		Deflater deflater = new Deflater(level);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
		byte[] chunk = new byte[1024];
		while (!deflater.finished()) {
			out.write(chunk, 0, deflater.deflate(chunk));
		}
		deflater.end();
		return out.toByteArray();
	}

	public static byte[] decompress(byte[] data) {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		byte[] chunk = new byte[1024];
		try {
			while (!inflater.finished()) {
				int count = inflater.inflate(chunk);
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IllegalArgumentException("truncated QuickLZ stand-in data");
				}
				out.write(chunk, 0, count);
			}
		} catch (DataFormatException e) {
			throw new IllegalArgumentException(e);
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}
}
