/*
 * Converts Packet objects to and from the wire format. The format is a 16-byte header, then an
 * optional length-prefixed extra head, an optional method string and the body. Encoding may first
 * compress the body in place on the packet. It then lays out the payload, computes a 16-bit
 * checksum over it and writes the header last at offset 0, once length and checksum are known.
 * Decoding reads the header, returns -1 until the whole payload has arrived, verifies the
 * checksum, and splits the payload by message type. The transport chosen at construction goes into
 * every header.
 */
package unnamed;

public class PacketCodec {
	public enum CompressionType {
		QuickLZ,
		Snappy
	}
	
	/**
	 * Bodies shorter than this are never compressed; the field is static and mutable, so a change
	 * affects every codec.
	 */
	public static int COMPRESS_THRESHOLD = 256;//字节

	private int maxPacketSize = 10 *1024*1024;
	
	public int getMaxPacketSize() {
		return maxPacketSize;
	}

	/**
	 * Indexed by the wire type byte minus one, so the order of CompressionType constants fixes
	 * codes 1 and 2.
	 */
	static final CompressionType[] COMPRESSION_TYPES = CompressionType.values();

	private PacketHeader.TransportType transport = PacketHeader.TransportType.TCP;

	public PacketCodec(PacketHeader.TransportType transport) {
		this.transport = transport;
	}

	public PacketCodec() {
		super();
	}

	public static void compress(Packet packet){
		// Bodies over twice the threshold (512 bytes by default) use Snappy, the rest QuickLZ;
		// e.g. 300 bytes go to QuickLZ and 600 to Snappy.
		if (packet.getData() != null && packet.getData().length > (COMPRESS_THRESHOLD * 2))
			compressWith(packet, CompressionType.Snappy);
		else
			compressWith(packet, CompressionType.QuickLZ);
	}

	public static void compressWith(Packet packet, CompressionType type){
		byte[] orgData = packet.getData();
		if (orgData != null && orgData.length >= COMPRESS_THRESHOLD) {
			switch(type){
				case QuickLZ:
					byte[] newdata = QuickLzCodec.compress(orgData, 1);
					// QuickLZ output of 7 or more bytes gets a leading type byte 1; shorter output
					// is stored bare, and decompress recognizes it by its length.
					if (newdata.length >= 7) {
						byte[] data = new byte[newdata.length + 1];
						data[0] = 1; // type
						System.arraycopy(newdata, 0, data, 1, newdata.length);
						packet.setData(data);
					} else
						packet.setData(newdata);
					packet.setCompressed(true);
					break;
				case Snappy	:
					byte[] newSnappyData = org.iq80.snappy.Snappy
							.compress(orgData);
					byte[] data = new byte[newSnappyData.length + 1];
					// Snappy output always gets type byte 2 so decompress can pick the decoder.
					data[0] = 2; // type
					System.arraycopy(newSnappyData, 0, data, 1,
							newSnappyData.length);
					packet.setData(data);
					packet.setCompressed(true);
					break;
				default:
					break;
			}
		}
	}

	public static byte[] decompress(byte[] data) {
		byte[] retdata = null;
		if (data != null) {
			// Anything under 7 bytes is taken as bare QuickLZ output, matching what compressWith
			// produces.
			if (data.length < 7) {
				// 极小的qlz数据
				retdata = QuickLzCodec.decompress(data);
			} else {
				final int type = (int)data[0];
				// A first byte other than 1 or 2 returns the input unchanged rather than failing.
				if (type < 1 || type > 2) {
					retdata = data;
				}
				else {
					switch(COMPRESSION_TYPES[type - 1]){// type 1 is QuickLZ, 2 is Snappy
						case QuickLZ:
							byte[] qlzData = new byte[data.length - 1];
							System.arraycopy(data, 1, qlzData, 0, data.length - 1);
							retdata = QuickLzCodec.decompress(qlzData);
							break;
						case Snappy:
							// Decodes from offset 1 to skip the type byte, without copying.
							retdata = org.iq80.snappy.Snappy.uncompress(data, 1,
									data.length - 1);
							break;
						default:
							break;
					}
				}
			}
		}
		return retdata;
	}
	

	/**
	 * skipMethod drops both the method string and the system-command subtype from the output.
	 */
	public byte[] encode(Packet pkt,boolean skipMethod) {
		byte[] data = null;

		// 设置包头成员
		PacketHeader header = new PacketHeader(transport);
		header.setMsgType(pkt.getCmdType());
		header.setSeqId(pkt.getSeqId());
		header.setEncrypted(pkt.isEncrypted());
		// Compression changes the caller's packet data and compressed flag, so encoding the same
		// packet again does not compress twice.
		if (!pkt.isEncrypted() &&!pkt.isCompressed()){//do compress only when we don't have encrypted package
			compress(pkt);
		}
		header.setCompressed(pkt.isCompressed());
		// setPayload also sets the header's extra flag, which the size calculation below reads.
		header.setPayload(pkt.getExtraHead());
		header.setTimeout((short) pkt.getTimeout());
		header.setSubType(pkt.getVersion());
		//calculate packets size
		int payload_size = (pkt.getData()!= null ? pkt.getData().length:0);
		// data_offset tracks where the body starts. E.g. a 10-byte extra head, method "abc" and a
		// 20-byte body give payload 14+7+20=41 and total 57, with the method at 30 and the body at
		// 37.
		int data_offset = PacketHeader.getHeaderSize();
		if(header.hasExtra()) {
			payload_size = payload_size + 4 + header.getExtraLength();
			data_offset = data_offset + 4 + header.getExtraLength();
		}
		int method_size = 0;
		if (!skipMethod && !pkt.isUserMethod() && pkt.getMethod() != null &&
				pkt.getMethod().length() > 0) {
			method_size = pkt.getMethod().length() + 4;
		}
		payload_size = payload_size + method_size;

		data = new byte[PacketHeader.getHeaderSize() + payload_size];
		HandshakeWriter buffer = new HandshakeWriter();
		buffer.setBuffer(data);
		buffer.setPosition(data_offset);
		if(!skipMethod) {
			if (method_size > 0){
				buffer.writeString(pkt.getMethod());
				data_offset = data_offset + method_size;
			}
			else if (pkt.isUserMethod() && pkt.getSysMethod() != null){
				// The enum ordinal replaces the version subtype set above. Ordinal 0 reads back as
				// "no system command", because decode treats subtype 0 that way.
				header.setSubType((byte)pkt.getSysMethod().ordinal());
			}
		}
		if(pkt.getData() != null && pkt.getData().length > 0) {
			System.arraycopy(pkt.getData(), 0, data, data_offset, pkt.getData().length);
		}
		header.setPayloadLength(payload_size);
		if(header.hasExtra()) {
			// The extra head goes into the slot reserved right after the header, even though the
			// body was copied first.
			buffer.setPosition(PacketHeader.getHeaderSize());
			if(header.getExtraLength() > 0 && header.getPayload() != null && header.getPayload().length > 0){
				//pack extra head
				buffer.writeLengthPrefixedBytes(header.getPayload());
			}
		}
		//calculate payload crc
		if(payload_size > 0) {
			// The checksum covers the whole payload, including extra head and method, and keeps
			// only its low 16 bits. With an empty payload the CRC field stays 0.
			PayloadChecksum checkSum = new PayloadChecksum();
			checkSum.update(data, PacketHeader.getHeaderSize(), payload_size);
			header.setPayloadCrc((short) (checkSum.getValue() & 0xFFFF));
		}
		// Header
		buffer.setPosition(0);
		// Written last because payload length and CRC are known only now. writeTo writes nothing
		// unless the version bits in the flags equal 1.
		header.writeTo(buffer);

		return data;
	}

	public byte[] encodeAuto(Packet pkt){
		byte[] data = null;
		// Types 0 and 2 are encoded with their method, while 1, 3 and -1 are encoded without it.
		// Type 4 and any other value return null.
		switch(pkt.getCmdType()){//特殊：根据cmdType进行编码
			case 0:
			case 2:
				data = encode(pkt,false);
				break;
			case 1:
			case 3:
			case -1:
				data = encode(pkt,true);
				break;
			case 4:
				break;
		}
		return data;
	}

	// returns the number of bytes consumed, or -1 if the packet is not fully received yet
	public int decode(byte[] input, int packetsize, Packet packet) throws PackException {
		PacketHeader header = new PacketHeader(transport);
		HandshakeWriter buffer = new HandshakeWriter();
		buffer.setBuffer(input);

		// Any nonzero result from readHeader, such as a bad transport code or a header checksum
		// mismatch, becomes a PackException.
		int error_code =  header.readHeader(buffer);
		if (error_code != 0){
			throw new PackException(-2, "invalid data format");
		}

		byte data[] = new byte[0];
		// The size limit is checked before completeness, so an oversized length fails at once
		// instead of waiting for more bytes.
		if (header.getPayloadLength() > 0){
			// check package maxium size
			if (header.getPayloadLength() > getMaxPacketSize()) {
				throw new PackException(-2,"data length too large:"+header.getPayloadLength()+" allowed:<"+getMaxPacketSize());
			}
			// packetsize is the count of valid input bytes; e.g. a payload length of 100 needs at
			// least 116.
			if (packetsize < PacketHeader.getHeaderSize() + header.getPayloadLength()) {
				return -1;
			}
			data = buffer.readBytes(header.getPayloadLength());
			PayloadChecksum checkSum = new PayloadChecksum();
			checkSum.update(data, 0, header.getPayloadLength());
			final short crc16 = (short) (checkSum.getValue() & 0xFFFF);
			if (crc16 != header.getPayloadCrc()) {
				throw new PackException(-2, "data crc not equal calculated:" + crc16 + " header:"+(int)header.getPayloadCrc());
			}
		}
		// From here reads start at the first payload byte, not in the input array.
		buffer.setBuffer(data);
		//try to read extrahead and data
		int data_length = data.length;
		if(header.hasExtra()) {
			// The extra head is a 4-byte length then its bytes, so the remaining body shrinks by 4
			// plus that length.
			int extra_length = buffer.readInt();
			header.setPayload(buffer.readBytes(extra_length));
			data_length = data_length  - 4 - extra_length;
		}
		String readbleMethod = null;
		CommandType sysMethod = null;
		packet.setErrorCode(ErrorCode.NO_ERROR);
		switch(header.getMsgType()){
			case 0:
			case 2:
				// A nonzero subtype means a system command and no method string is read. Values
				// outside COMMANDS, including negative bytes, are rejected.
				if (header.getSubType() != 0){
					final int subType = header.getSubType();
					if (subType < 0 || subType >= COMMANDS.length) {
						throw new PackException(-2, "invalid sys method:" + subType);
					}
					sysMethod = COMMANDS[subType];
					break;
				}
				readbleMethod = buffer.readString();
				if (readbleMethod != null && readbleMethod.length() > 0){
					data_length = data_length - readbleMethod.length() - 4;
					break;
				}
				break;
			case 1:
			case 3:
				break;
			case 4:
				throw new PackException(-2,"kMsgType_DATAFRAG NOT SUPPORTED at this version");
			// Error packets keep their body, which is decoded into an RpcException below.
			case -1:
				packet.setErrorCode(ErrorCode.ERROR_APIFAIL);
				break;
			default:
				throw new PackException(-2,"Shouldn't be here");
		}
		
		
		// Stays null when no bytes remain after the extra head and method.
		byte retData[] = null;
		if (data_length > 0) {
			retData = buffer.readBytes(data_length);
		}
		
		if(header.getMsgType() == -1 && retData != null) {
			packet.setError(RpcException.fromBytes(retData));
		}
		//Fill in packet
		packet.setSeqId(header.getSeqId());
		packet.setTimeout(header.getTimeout());
		packet.setCmdType(header.getMsgType());
		packet.setCompressed(header.isCompressed());
		packet.setEncrypted(header.isEncrypted());
		packet.setExtraHead(header.getPayload());
		packet.setData(retData);
		// setSysMethod also overwrites the method string, while a read method string leaves
		// userMethod false; at most one of the two is non-null.
		if (sysMethod != null) {
			packet.setSysMethod(sysMethod);
		}
		if (readbleMethod != null)
			packet.setMethod(readbleMethod);

		// Header plus declared payload, so the caller can advance to the next packet in its
		// buffer.
		return PacketHeader.getHeaderSize() + header.getPayloadLength();
	}

	/**
	 * Indexed by the header subtype, so the order of CommandType constants defines the wire codes.
	 */
	public static final CommandType[] COMMANDS = CommandType.values();

}
