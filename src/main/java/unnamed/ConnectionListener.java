/*
 * Callbacks a LogicConnection fires through its ListenerDelegate as it connects, disconnects,
 * fails or delivers a message; each call passes the connection and its uuid.
 */
package unnamed;

/**
 * 在连接相关回调生命发生变化时触发
 */
public interface ConnectionListener {
    /**
     * 真正建立tcp(连接)前调用
     */
    public void onConnecting(LogicConnection c, String uuid, ClientSettings.Protocol protocol);

    /**
     * 建立连接成功后者udp发送握手包成功后调用
     */
    public void onConnected(LogicConnection c, String uuid, ClientSettings.Protocol protocol);

    /**
     * 已建立的连接断开时回调
     */
    public void onDisconnected(LogicConnection c, String uuid, ClientSettings.Protocol protocol);

    public void onConnectError(LogicConnection c, String uuid, Exception e);

    public void onReadError(LogicConnection c, String uuid, Exception e);

    public void onWriteError(LogicConnection c, String uuid, Exception e);

    /**
     * msg is a decoded Packet; an exception thrown here reaches the read thread, which reports it
     * through onReadError and stops reading.
     */
    public void onMessage(LogicConnection c, String uuid, Object msg) throws Exception;
}
