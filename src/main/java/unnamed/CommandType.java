package unnamed;

/**
 * The ordinal is sent as the header subType, so only append. Ordinal 0 is read back as "no system
 * method".
 */
public enum CommandType {
	cant_use, // sys.cant_use
	ping, // sys.ping
	echo, // sys.echo
	time, // sys.time
	traceroute, // sys.traceroute
	checkServerStatus, // sys.checkServerStatus
	regntf
}
