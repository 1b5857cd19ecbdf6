/*
 * Models the fixed 16-byte header: transport code, flags, message type, subtype, sequence id,
 * timeout, payload length, payload CRC and header CRC, written in that order. The flags byte keeps
 * the protocol version in its low 4 bits, with compressed, encrypted and has-extra bits above it.
 * Reading checks the transport code, then the version, and parses and verifies the rest only for
 * version 1. The extra head bytes live here too but are written by the codec, not by writeTo.
 */
package unnamed;

public class PacketHeader {
	public static byte PROTOCOL_VERSION = 1;
	public enum TransportType {
		TCP,
		HTTP,
		WEBSOCKET,
		UDP
	}
	
	/** 传输协议，作为参数传入*/
	private TransportType transport = TransportType.TCP;
	
	/** 传输协议编码*/
	private byte transportCode = 50;
	
	/** 标志位: 低4位为协议版本, 0x20 压缩, 0x40 加密, 0x80 存在扩展头*/
	private byte flags = 0;
	
	/**
	 * Message types handled by the codec are 0 to 4 and -1.
	 */
	private byte msgType = 0;
	private byte subType = 0;
	
	private short seqId = 0;
	
	private short timeout = 0;
 
	/**
	 * Counts everything after the header: extra head with its 4-byte length, method and body.
	 */
	private int payloadLength = 0;
	
	private short payloadCrc = 0;
 
	private short headerCrc = 0;

	/**
	 * Kept equal to the extra head length by setPayload, or 0 when there is none.
	 */
	private int extraLength = 0;
	/**
	 * Holds the extra head, not the packet body.
	 */
	private byte[] payload;

	/** 构造函数 */
    public PacketHeader() {
    	// Uses the field's TCP default, so the transport code becomes 50.
    	this.setTransport(transport);
    	// Stores the protocol version in the low flag bits; writeTo and readHeader act on the full
    	// header only when it is 1.
    	this.setCmdType(PROTOCOL_VERSION);
    	this.setCompressed(false);
    	this.setEncrypted(false);
    	this.setHasExtra(false);
    	this.msgType = 0;
    	this.subType = 0;
    	this.seqId = 0;
    	this.timeout = 0;
    	this.payloadLength = 0;
    	this.payloadCrc = 0;
    	this.headerCrc = 0;
    	this.extraLength = 0;
    }
    
	public PacketHeader(TransportType transport) {
		this.setTransport(transport);
    	this.setCmdType(PROTOCOL_VERSION);
    	this.setCompressed(false);
    	this.setEncrypted(false);
		this.setHasExtra(false);
		this.msgType = 0;
    	this.subType = 0;
    	this.seqId = 0;
    	this.timeout = 0;
    	this.payloadLength = 0;
    	this.payloadCrc = 0;
    	this.headerCrc = 0;
    	this.extraLength = 0;
	}
	
	public void setTransport(TransportType transport) {
		this.transport = transport;
		// Codes run from 50 to 53, the same range readHeader accepts.
		switch (transport) {
			case TCP:
				this.transportCode = 50;
				break;
			case HTTP:
				this.transportCode = 51;
				break;
			case WEBSOCKET:
				this.transportCode = 52;
				break;
			case UDP:
				this.transportCode = 53;
				break;
			default:
				this.transportCode = 50;//set as tcp when error
				break;
		}
	}

	public void setCmdType(byte cmdType) {
		// Keeps only the low 4 bits and leaves the flag bits above them; e.g. flags 0xA0 with
		// version 1 gives 0xA1.
		byte value = (byte)(cmdType & 0x0f);
		flags = (byte)((flags & ~0x0f) | value);
	}
    
	public byte getCmdType() {
		return (byte) (flags & 0x0f);
	}

	public void setCompressed(boolean flag) {
		if(flag)
			flags |= 0x20;
		else
			flags &= ~0x20;
	}
    
	public boolean isCompressed() {
		return (flags & 0x20) != 0;
	}
    
	public boolean isEncrypted() {
		return (flags & 0x40) != 0;
	}
    
	public boolean hasExtra() {
		return (flags & 0x80) != 0;
	}
    
	public void setEncrypted(boolean flag) {
		if(flag)
			flags |= 0x40;
		else
			flags &= ~0x40;
	}
    
	public void setHasExtra(boolean hasExtra) {
			if(hasExtra)
				flags |= 0x80;
			else
				flags &= ~0x80;
	}
    
    public byte getSubType() {
		return subType;
	}

	public void setSubType(byte subType) {
		this.subType = subType;
	}
	
	public byte getMsgType() {
		return msgType;
	}

	public void setMsgType(byte msgType) {
		this.msgType = msgType;
	}

	public short getSeqId() {
		return seqId;
	}

	public void setSeqId(short seqId) {
		this.seqId = seqId;
	}

	public short getTimeout() {
		return timeout;
	}

	public void setTimeout(short timeout) {
		this.timeout = timeout;
	}

	public int getPayloadLength() {
		return payloadLength;
	}

	public void setPayloadLength(int payloadLength) {
		this.payloadLength = payloadLength;
	}

    public short getPayloadCrc() {
		return payloadCrc;
	}

	public void setPayloadCrc(short payloadCrc) {
		this.payloadCrc = payloadCrc;
	}
    
	public int getExtraLength() {
			return extraLength;
	}

	public byte[] getPayload() {
			return (byte[]) payload;
	}

	/**
	 * An empty array is treated like null and clears the extra flag, so an empty extra head never
	 * reaches the wire.
	 */
	public void setPayload(byte[] payload) {
			this.payload = payload;
			if (payload != null && payload.length > 0) {
				setHasExtra(true);
				extraLength = payload.length;
			}
			else {
				extraLength = 0;
				setHasExtra(false);
			} 
	}
	
	/**
	 * Field sizes 1+1+1+1+2+2+4+2+2 add up to this value.
	 */
	static public int getHeaderSize() {
		return 16;
	}

	public void writeTo(HandshakeWriter buffer){
		// For any version other than 1 the buffer is left untouched.
		if (getCmdType() == 1)
			writeHeader(buffer);
	}
	private void writeHeader(HandshakeWriter buffer){
		// The header CRC is taken from the current fields, so payload length and payload CRC must
		// be set before writeTo.
		headerCrc = computeHeaderCrc();
		buffer.writeByte(transportCode);
		buffer.writeByte(this.flags);
		buffer.writeByte(this.msgType);
		buffer.writeByte(this.subType);
		buffer.writeShort(this.seqId);
		buffer.writeShort(this.timeout);
		buffer.writeInt(this.payloadLength);
		buffer.writeShort(this.payloadCrc);
		buffer.writeShort(this.headerCrc);
	}
	public int readHeader(HandshakeWriter input){
		try {
			this.transportCode = input.readByte();
			// Failure is signalled by returning the reader position, which the codec treats as an
			// error when nonzero.
			if(transportCode < 50 || transportCode > 53)
				return input.getPosition();
			this.flags = input.readByte();
			// Other versions consume only two bytes and still return 0, leaving every other field
			// at its default.
			if(getCmdType() == 1)
				parseHeader(input);
		} catch (PackException e) {
			return input.getPosition();
		}

		return 0;
	}
	//only called when the protocol version in flags is 1
	private void parseHeader(HandshakeWriter input) throws PackException {
		this.msgType = (byte) input.readByte();
		this.subType = (byte) input.readByte();
		this.seqId = (short) input.readShort();
		this.timeout = (short) input.readShort();
		this.payloadLength = (int)input.readInt();
		this.payloadCrc = (short) input.readShort();
		this.headerCrc = (short) input.readShort();
		
		short crc16Local = computeHeaderCrc();
		if (crc16Local != headerCrc) {
			// Caught in readHeader and turned into a nonzero position return.
			throw new PackException(-1, "Invalid Header Crc16");
		}
	}
	private short computeHeaderCrc(){
		// The header CRC is a plain sum of the signed field values, truncated to 16 bits, with the
		// header CRC itself excluded. E.g. code 50, flags 1, seqId 5, timeout 10, length 20 and
		// payload CRC 100, with other fields 0, sum to 186.
		return (short)(0
			+ this.transportCode
			+ this.flags
			+ this.msgType
			+ this.subType
			+ this.seqId
			+ this.timeout
			+ this.payloadLength
			+ this.payloadCrc);
	}
}
