/*
 * Exception for remote call failures that travels in error packets. Its code is normalized into
 * the 500-and-above range, and it is serialized as a 4-byte code followed by the message string.
 * No stack trace is captured, because fillInStackTrace returns this without filling one.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * 错误包以msgType -1表明，其data为toBytes()的编码
 * 错误code：getCode() >= 500 ? getCode() : getCode()+500
 */
@SuppressWarnings("serial")
public class RpcException extends Exception{
	public static int CODE_500 = 500;
	public static int CODE_501 = 501;
	public static int CODE_502 = 502;
	public static int CODE_503 = 503;
	public static int CODE_504 = 504;
	public static int CODE_505 = 505;
	public static int CODE_506 = 506;
	public static int CODE_507 = 507;

	@Override
	public Throwable fillInStackTrace() {
		return this;
	}

	private int code;
	/**
	 * @param code >= 500 ? code : code + 500
	 */
	public RpcException(int code, String message) {
		super(message);
		// E.g. code 3 becomes 503 and 404 becomes 904, while 501 stays 501.
		if (code >= 500)
			this.code = code;
		else
			this.code = code + 500;
	}

	public int getCode() {
		return code;
	}
	
	public String toString() {
		return "{code:'" +code + "',show:'"+getMessage() + "'}";
	}
	
	public byte[] toBytes() {
		HandshakeWriter writer = new HandshakeWriter();
		String message = this.getMessage();
		// 4 bytes for the code, 4 for the string length prefix, then the UTF-8 message bytes.
		byte[] bytes = new byte[4+4+message.getBytes(StandardCharsets.UTF_8).length];
		writer.setBuffer(bytes);
		writer.writeInt(this.code);
		writer.writeString(message);
		return bytes;
	}
	
	public static RpcException fromBytes(byte[] bytes) {
		RpcException ret = null;
		HandshakeWriter writer = new HandshakeWriter();
		writer.setBuffer(bytes);
		try {
			int code = writer.readInt();
			String message = writer.readString();
			// Any exception while reading returns null, so the codec stores a null error for a
			// malformed error body.
			ret = new RpcException(code, message);
		}
		catch (Exception e) {
		}
		return ret;
	}
}
