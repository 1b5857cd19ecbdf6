/*
 * Sends replies for one received packet over a channel, reusing that packet's sequence id. Data
 * replies go out as message type 1 and errors as type -1 carrying RpcException bytes. Every send
 * is synchronized on the channel object, so concurrent senders do not interleave messages.
 */
package unnamed;

public class PacketSender {
	private Channel connection;
	private Packet packet;
	private long createdTime = 0;
	public Packet getPacket() {
		return packet;
	}
	public PacketSender(Channel connection, Packet packet){
		this.connection = connection;
		this.packet = packet;
		this.createdTime = TimeSync.getInstance().getServerTime();
	}
	public void sendData(byte[] data, boolean encrypted){
		Packet pkt = new Packet();
		pkt.setCmdType((byte) 1);
		pkt.setSeqId(packet.getSeqId());
		pkt.setData(data);
		pkt.setCompressed(false);
		pkt.setEncrypted(encrypted);
		this.send(pkt);		
	}
	public void sendRaw(byte[] data){
		Packet pkt = new Packet();
		pkt.setCmdType((byte) -1);
		pkt.setSeqId(packet.getSeqId());
		pkt.setData(data);
		pkt.setCompressed(false);
		this.send(pkt);
	}
	
	public void sendError(RpcException error) {
		this.sendRaw(error.toBytes());
	}
	
	public void send(Packet pkt){
		synchronized(connection) {
			connection.sendMessage(pkt);
		}
	}
	
	public boolean isPlainType() {
		// Types 0 and 2 are the ones PacketCodec encodes together with a method.
		return packet.getCmdType() == 0;
	}
	public boolean isSecondaryType() {
		return packet.getCmdType() == 2;
	}
}
