package unnamed;

/**
 * Where a PacketSender writes its replies: the connection the request came in on.
 */
public interface Channel {
	void sendMessage(Packet packet);
}
