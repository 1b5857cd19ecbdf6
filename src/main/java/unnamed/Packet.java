/*
 * Mutable model of one protocol message: command type, sequence id, flags, method name, an
 * optional extra head and body, plus an error taken from received error packets. PacketCodec fills
 * it on decode and reads it on encode. System commands are stored both as the enum and as a
 * "sys."-prefixed method string through setSysMethod. The timestamp is taken from TimeSync once,
 * at construction. Equality compares wire fields and byte contents, and ignores timestamp, error,
 * error code, ack and version.
 */
package unnamed;

public class Packet {
	private boolean encrypted = false;
	private boolean compressed = false;
	private byte cmdType = 0;
	private ErrorCode errorCode = ErrorCode.NO_ERROR;
	private String method = "";
	private short seqId = 0;
	/**
	 * Default of 10000 still fits in a short, whose maximum is 32767.
	 */
	private short timeout = 1000 * 10;
	private boolean ack = false;
	public boolean isAck() {
		return ack;
	}
	public void setAck(boolean ack) {
		this.ack = ack;
	}
	/**
	 * Filled by the codec from the body of message type -1 packets.
	 */
	private RpcException error;
	public RpcException getError() {
		return error;
	}
	public void setError(RpcException error) {
		this.error = error;
	}
    /**
     * Never assigned in this class, so it stays 0 unless set from within the package; encode
     * copies it into the header subtype.
     */
    byte version = 0;
	public byte getVersion() {
		return version;
	}
	public byte getCmdType() {
		return cmdType;
	}
	public void setCmdType(byte cmdType) {
		this.cmdType = cmdType;
	}
	public boolean isEncrypted() {
		return encrypted;
	}
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
	public boolean isCompressed() {
		return compressed;
	}
	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}
	public ErrorCode getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		// Null becomes the empty string, so getMethod never returns null.
		if (method == null) {
			this.method = "";
		}
		else {
			this.method = method;
		}
	}
	
	/**
	 * Set only by setSysMethod; packets that carry a method string keep it false.
	 */
	private boolean userMethod = false;	
	public boolean isUserMethod() {
		return userMethod;
	}
	
	private CommandType sysMethod = null;
	public void setSysMethod(CommandType method){
		// Setting userMethod makes encode send the command as its ordinal in the header subtype
		// instead of writing the method string. It also makes getReadableMethod strip the "sys."
		// prefix.
		setMethod(CommandNames.toWireName(method));
		sysMethod = method;
		userMethod = true;
	}
	public CommandType getSysMethod() {
		return sysMethod;
	}
	public String getReadableMethod() {
		if (userMethod)
			return CommandNames.fromWireName(method);
		else
			return method;
	}
	public void setSeqId(short seqId) {
		this.seqId = seqId;
	}

	public short getSeqId() {
		return seqId;
	}
	
	private long timestamp;
	public long getTimestamp(){
		return timestamp;
	}
	
	public short getTimeout() {
		return timeout;
	}
	
	public void setTimeout(short timeout){
		this.timeout = timeout;
	}
	
	/**
	 * Bytes placed between the header and the method and body; an empty array is treated like null
	 * when encoding.
	 */
	byte[] extraHead;
	public byte[] getExtraHead(){
		return extraHead;
	}
	public void setExtraHead(byte[] extraHead){
		this.extraHead = extraHead;
	}
	byte[] data;
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	
	public Packet() {
		super();
		// Whole seconds, since the synced clock is in milliseconds shifted by the TimeSync offset.
		timestamp = TimeSync.getInstance().getSyncedTime()/1000;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("cmdType:").append(this.cmdType);
		sb.append(" seqId:").append(this.getSeqId());
		sb.append(" encrypted:").append(this.isEncrypted());
		sb.append(" compressed:").append(this.isCompressed());
		sb.append(" errocode:").append(this.errorCode.toString());
		sb.append(" userInnerMethod:").append(this.isUserMethod());
		sb.append(" method:").append(this.getMethod());
		sb.append(" readbleMethod:").append(this.getReadableMethod());
		sb.append(" sysMethod").append(this.getSysMethod());
		if (this.extraHead != null) {
			sb.append(" extraHead:").append(CryptoUtils.toHex(this.extraHead));
		}
		else {
			sb.append(" extraHead:").append("null");
		}
		if (this.data != null)
			sb.append(" data:").append(CryptoUtils.toHex(this.data));
		else
			sb.append(" data:").append("null");
		return sb.toString();
	}
	
	public boolean equals(Object obj) {
		boolean ret = false;
		if (obj instanceof Packet) {
			Packet other = (Packet) obj;
			// The method strings are compared only when the other packet is not a user-method
			// packet. Since both flags must match, two system-command packets are equal whatever
			// their method strings.
			if (other.getCmdType() == this.getCmdType() &&
					other.isUserMethod() == this.isUserMethod() &&
					(other.isUserMethod() || this.getMethod() == null || this.getMethod().equals(other.getMethod())) &&
					other.isCompressed() == this.isCompressed() &&
					other.isEncrypted() == this.isEncrypted() &&
					other.getSeqId() == this.getSeqId() &&
					other.getTimeout() == this.getTimeout() &&
					bytesEqual(other.getData(), this.getData()) &&
					bytesEqual(other.getExtraHead(), this.getExtraHead()))
				ret = true;
		}
		return ret;
	}
	
	/**
	 * Two nulls are equal; one null or a length mismatch is not. Otherwise it exits at the first
	 * differing byte, e.g. {1,2} vs {1,3} fails at index 1.
	 */
	public static boolean bytesEqual(byte[] b1, byte[] b2) {
		boolean ret = false;
		if (b1 == null && b2 == null)
			ret = true;
		else if (b1 != null && b2 != null && b1.length == b2.length) {
			ret = true;
			for (int i = 0; i<b1.length; i++) {
				if (b1[i] != b2[i])
					return false;
			}
		}
		return ret;
	}
}
