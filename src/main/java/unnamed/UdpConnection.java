/*
 * UDP transport over a connected java.nio DatagramChannel. doConnect sends a handshake datagram,
 * and a helper thread waits within the connect timeout for the reply; its first two bytes decide
 * between onConnected and onConnectError, and any further bytes are kept in extraBytes. Once
 * connected, each doRead blocks for one datagram, puts any saved extraBytes in front of it and
 * appends the result to receiveBuffer. doWrite sends each byte array as one datagram.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class UdpConnection extends LogicConnection {
    DatagramChannel channel;
    DatagramSocket socket;
    /**
     * Handshake reply bytes after the first two; the first doRead that finds them consumes and
     * clears them.
     */
    byte[] extraBytes = null;
    private Object connectLock = new Object();
    
    public UdpConnection(InetSocketAddress address) {
        super(address);
        this.codec = new PacketCodec(PacketHeader.TransportType.UDP);
    }

    @Override
    public ClientSettings.Protocol getProtocol() {
        return ClientSettings.Protocol.udp;
    }

    @Override
    public void doConnect(int connectTimeout) {
        try {
            channel = DatagramChannel.open();
            //send udp-init to request udp handshake
            HandshakeWriter handshakeWriter = new HandshakeWriter();
            // Room for the handshake string plus four more bytes written by HandshakeWriter: 8 + 4
            // = 12 bytes, inside the 48-byte buffer allocated below.
            byte[] initBytes = new byte[4 + "udp-init".length()];
            handshakeWriter.setBuffer(initBytes);
            handshakeWriter.writeString("udp-init");

            ByteBuffer buffer = ByteBuffer.allocate(3 * 16);
            buffer.clear();
            buffer.put(initBytes);
            buffer.flip();

            // Connecting the channel fixes the peer, and the socket timeout makes the handshake
            // receive give up after connectTimeout milliseconds.
            channel.connect(this.address);
            this.socket = channel.socket();
            socket.setSoTimeout(connectTimeout);
            channel.send(buffer, this.address);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A receive timeout surfaces as an IOException and is reported as a
                        // connect error.
                        byte[] respBytes = receive();
                        // Zero disables the timeout, so later reads in doRead wait as long as it
                        // takes for a datagram.
                        socket.setSoTimeout(0);
                        if (respBytes != null && respBytes.length > 0) {
                            //get udp-ok parse to extra byte[] and check udp ready and fire connected
                            if (respBytes[0] == 111 && respBytes[1] == 107) {
                                // Threads started by the delegate here wait in doRead until
                                // connected is true; the notify wakes a reader that is already
                                // waiting.
                                listener.onConnected(UdpConnection.this, getUuid(), getProtocol());
                                
                                synchronized (connectLock) {
                                    connectLock.notify();
                                }
                            } else {
                                listener.onConnectError(UdpConnection.this, getUuid(), new IOException("unexpected handshake reply"));
                            }
                            // A 5-byte reply leaves 3 bytes in extraBytes.
                            if (respBytes.length > 2) {
                                extraBytes = new byte[respBytes.length - 2];
                                System.arraycopy(respBytes, 2, extraBytes, 0, extraBytes.length);
                            }
                        } else {
                            //fire connect error
                            listener.onConnectError(UdpConnection.this, getUuid(), new IOException("no data received"));
                        }
                    } catch (IOException ioe) {
                        listener.onConnectError(UdpConnection.this, getUuid(), ioe);
                    }
                }
            }).start();
        } catch (IOException e) {
            listener.onConnectError(this, getUuid(), e);
        }

    }

    /**
     * Closes the channel and drops the references without firing onDisconnected.
     */
    @Override
    public void doDisconnect(boolean fromServer) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
        channel = null;
        socket = null;

    }

    @Override
    protected void doRead(ByteBuffer buffer) throws Exception {
        // Re-checked in a loop because wait can return without a notify.
        synchronized(connectLock){
            while(!connected){
                connectLock.wait();
            }
        }

        buffer.clear();

        // Blocks until a datagram arrives; a zero-length datagram gives null and adds nothing.
        byte[] respBytes = receive();
        
        int size = 0;
        if (extraBytes != null) {
            size += extraBytes.length;
        }

        if (respBytes != null) {
            size += respBytes.length;
        }

        // With 3 saved extra bytes and a 10-byte datagram, data is 13 bytes: the extras at offsets
        // 0 to 2, the datagram from offset 3.
        if (size > 0) {
            byte[] data = new byte[size];
            int offset = 0;
            //fill extra data
            if (extraBytes != null) {
                System.arraycopy(extraBytes, 0, data, 0, extraBytes.length);
                offset = extraBytes.length;
                extraBytes = null;
            }
            //fill received data
            if (respBytes != null) {
                System.arraycopy(respBytes, 0, data, offset, respBytes.length);
            }

            if (this.receiveBuffer == null) {
                this.receiveBuffer = data;
            } else {
                // Appended after any bytes from earlier datagrams that did not yet form a whole
                // packet.
                byte[] newRcvBuf = new byte[this.receiveBuffer.length + size];

                System.arraycopy(receiveBuffer, 0, newRcvBuf, 0, receiveBuffer.length);
                System.arraycopy(data, 0, newRcvBuf, receiveBuffer.length, size);
                receiveBuffer = null;
                receiveBuffer = newRcvBuf;
            }
        }
    }

    @Override
    protected void doWrite(byte[] data) throws Exception {
        if (data != null && data.length != 0) {
            ByteBuffer buffer = ByteBuffer.allocate(data.length);
            buffer.clear();
            buffer.put(data);

            buffer.flip();

            // Each write goes out as one datagram to the fixed peer address.
            channel.send(buffer, this.address);
        }
    }

    /**
     * The receive array is sized by the configured maximum UDP packet size; per DatagramPacket
     * semantics, a longer datagram is cut to that size.
     */
    private byte[] receive() throws IOException {
        byte[] bytes = new byte[ClientSettings.getInstance().getMaxUdpPacketSize()];
        DatagramPacket datagramPacket = new DatagramPacket(bytes, bytes.length);
        socket.receive(datagramPacket);
        int len = datagramPacket.getLength();
        byte[] respBytes = null;
        // Copies only the bytes received, so the array length equals the datagram length.
        if (len > 0) {
            respBytes = new byte[len];
            System.arraycopy(datagramPacket.getData(), 0, respBytes, 0, respBytes.length);
        }
        return respBytes;
    }
}
