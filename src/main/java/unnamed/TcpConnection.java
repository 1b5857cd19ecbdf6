/*
 * Blocking TCP transport over a java.nio SocketChannel. doConnect fires onConnecting and connects
 * within the timeout on the caller's thread, then a helper thread confirms the connection, clears
 * connecting and fires onConnected, which starts the reader and writer threads. doRead blocks on
 * the channel and appends each chunk to receiveBuffer; doWrite writes a byte array fully;
 * doDisconnect closes once per connect and fires onDisconnected.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpConnection extends LogicConnection {
    private Logger logger4 = LoggerFactory.getLogger(TcpConnection.class);
    protected SocketChannel channel;

    private Object connectLock = new Object();

    public TcpConnection(InetSocketAddress address) {
        super(address);
        this.codec = new PacketCodec(PacketHeader.TransportType.TCP);
    }

    @Override
    public ClientSettings.Protocol getProtocol() {
        return ClientSettings.Protocol.tcp;
    }

    @Override
    public void doConnect(int connectTimeout) {
        try {
            listener.onConnecting(this, getUuid(), getProtocol());
            channel = SocketChannel.open();
            Socket socket = channel.socket();
            // Blocking connect bounded by connectTimeout, run inside connect's lock on the calling
            // thread; a failure goes to onConnectError below.
            socket.connect(address, connectTimeout);
            channel.configureBlocking(true);

            //set socket opts
            socket.setKeepAlive(false);
            socket.setTcpNoDelay(true);
            logger4.debug("channel open:" + channel);
            // The send buffer is 8 KiB when lowMemory is set and 64 KiB otherwise.
            if (lowMemory) {
                socket.setSendBufferSize(8192);
            } else {
                socket.setSendBufferSize(65536);
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The socket already connected above, so finishConnect returns true at
                        // once on this blocking channel.
                        if (channel != null && channel.finishConnect()) {
                            connecting = false;
                            listener.onConnected(TcpConnection.this, getUuid(), getProtocol());
                            
                            // Notified after onConnected has set connected, so a reader waiting in
                            // doRead passes its check on waking.
                            synchronized (connectLock) {
                                connectLock.notify();
                            }
                        }
                    } catch (IOException ioe) {
                        // Clearing connecting lets a later connect retry.
                        connecting = false;
                        listener.onConnectError(TcpConnection.this, getUuid(), ioe);
                    }
                }
            }).start();
        } catch (IOException e) {
            listener.onConnectError(this, getUuid(), e);
        }
    }

    @Override
    public void doDisconnect(boolean fromServer) {
        synchronized (this) {
            // Only closes when a connect has cleared idle, so repeated disconnects fire
            // onDisconnected once.
            if (!this.idle) {
                this.idle = true;

                try {
                    if (channel != null) {
                        this.channel.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Fired even if close throws; the delegate also clears connected and
                    // connecting.
                    this.listener.onDisconnected(this, this.getUuid(), getProtocol());
                    channel = null;
                }
            }
        }
    }

    @Override
    protected void doRead(ByteBuffer buffer) throws Exception {
        buffer.clear();

        // Waits under the lock until the connection is up, re-checking after each notify.
        synchronized (connectLock) {
            while (channel == null || !connected) {
                connectLock.wait();
            }
        }

        // Blocks until data arrives; -1 means the peer closed the stream, which becomes an
        // IOException that ends the reader.
        int len = channel.read(buffer);
        if (len != 0) {
            if (len < 0) {
                throw new IOException("Read bytes length<0");
            }

            lastActiveTime = SystemClock.currentTime();
            byte[] data = new byte[len];
            // flip sets the limit to the bytes just read, so get copies exactly len bytes.
            buffer.flip();
            buffer.get(data);
            if (receiveBuffer == null) {
                receiveBuffer = data;
            } else {
                byte[] newRcvBuf = new byte[receiveBuffer.length + len];
                System.arraycopy(receiveBuffer, 0, newRcvBuf, 0, receiveBuffer.length);
                System.arraycopy(data, 0, newRcvBuf, receiveBuffer.length, len);
                receiveBuffer = null;
                receiveBuffer = newRcvBuf;
            }


        }
    }


    @Override
    protected void doWrite(byte[] data) throws Exception {
        if (data != null && data.length != 0) {
            logger4.debug("TcpConn do write data:{}", CryptoUtils.toHex(data));
            ByteBuffer buffer = ByteBuffer.allocate(data.length);
            buffer.clear();
            buffer.put(data);

            buffer.flip();

            // A channel write can send only part of the buffer, so it repeats until nothing
            // remains.
            while (buffer.hasRemaining()) {

                channel.write(buffer);
            }
        }
    }
}
