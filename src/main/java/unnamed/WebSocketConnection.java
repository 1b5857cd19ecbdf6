/*
 * Declares the ws protocol with a WEBSOCKET codec; its connect, disconnect, read and write bodies
 * are empty, so onConnected never fires and no reader or writer thread starts.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class WebSocketConnection extends LogicConnection {
    public WebSocketConnection(InetSocketAddress address) {
        super(address);
        this.codec = new PacketCodec(PacketHeader.TransportType.WEBSOCKET);
    }

    @Override
    public ClientSettings.Protocol getProtocol() {
        return ClientSettings.Protocol.ws;
    }

    @Override
    public void doConnect(int connectTimeout) {

    }

    @Override
    public void doDisconnect(boolean fromServer) {

    }

    @Override
    protected void doRead(ByteBuffer buffer) throws Exception {

    }


    @Override
    protected void doWrite(byte[] data) throws Exception {

    }
}
