/*
 * Callbacks through which a client reports connection lifecycle events and the send time of
 * received replies.
 */
package unnamed;

public interface ClientListener {
    public void onRecvTime(long sendTime);

    public void onConnClosed(LogicConnection conn);

    public void onExceptionCaught(LogicConnection conn, Exception ex);

    public void onConnected(LogicConnection conn);

    public void onConnecting(LogicConnection conn);
}
