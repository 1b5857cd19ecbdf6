/*
 * Packs a name and an optional byte body into one array, name first and then the raw body, and
 * reads them back into this instance. On decode the body is whatever remains after the name.
 */
package unnamed;

public class NamedPayload {
	
	protected String name;
	protected byte[] data;
	public byte[] getData() {
		return data;
	}
	public String getName() {
		return name;
	}
	public NamedPayload() {
	}
	public NamedPayload(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}
	public byte[] encode() {
		HandshakeWriter buffer = new HandshakeWriter();
		byte[] array;
		if (this.data != null) {
			// Sized as 4 bytes plus one per name character plus the body; e.g. name "ab" with a
			// 3-byte body gives a 9-byte array.
			array = new byte[4 + name.length() + this.data.length];
			buffer.setBuffer(array);
			buffer.writeString(name);
			buffer.writeBytes(data);
		}
		else {
			array = new byte[4 + name.length()];
			buffer.setBuffer(array);
			buffer.writeString(name);
		}
		return array;
	}
	public NamedPayload decode(byte[] data1) {
		NamedPayload result = this;
		HandshakeWriter buffer = new HandshakeWriter();
		buffer.setBuffer(data1);
		try {
			this.name = buffer.readString();
			// Fills this instance in place; any PackException from the reader makes the method
			// return null instead.
			this.data = buffer.readBytes(data1.length - 4 - name.length());
		} catch (PackException e) {
			result = null;
		}
		return result;
	}
}
