/*
 * Base of every transport connection: it owns the listener chain, the connect and disconnect
 * flags, a receive buffer and a send queue, and runs one reader and one writer thread per
 * connection. connect calls the subclass doConnect, whose success path fires onConnected; the
 * ListenerDelegate then sets connected and starts both threads. The reader loops doRead, which
 * appends raw bytes to receiveBuffer, and decodeMessage, which cuts whole packets off its front,
 * decrypts or decompresses them and hands them to onMessage. sendMessage may encrypt a packet
 * before queueing it; the writer encodes queued packets and passes the bytes to doWrite.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LogicConnection implements Channel {
    private Logger logger = LoggerFactory.getLogger(LogicConnection.class);
    /**
     * Installed as the listener by the constructor so the connection's own state changes happen
     * around the user callback; every method forwards only when a delegate is set.
     */
    class ListenerDelegate implements ConnectionListener {
        private ConnectionListener delegate;
        public void setDelegate(ConnectionListener listener) {
            this.delegate = listener;
        }

        @Override
        public void onConnecting(LogicConnection c, String uuid, ClientSettings.Protocol protocol) {
            if (delegate != null)
                delegate.onConnecting(c, uuid, protocol);
        }

        /**
         * 调用之后才可发送数据
         */
        @Override
        public void onConnected(LogicConnection c, String uuid, ClientSettings.Protocol protocol) {
            // Set before the threads start because the subclasses' doRead implementations wait on
            // this flag.
            connected = true;
            //start read and write threads
            startThreads();
            if (delegate != null)
                delegate.onConnected(c, uuid, protocol);
        }

        @Override
        public void onDisconnected(LogicConnection c, String uuid, ClientSettings.Protocol protocol) {
            connected = false;
            connecting = false;
            if (delegate != null)
                delegate.onDisconnected(c, uuid, protocol);
            idle = true;
        }

        @Override
        public void onConnectError(LogicConnection c, String uuid, Exception e) {
            if (delegate != null)
                delegate.onConnectError(c, uuid, e);
        }

        @Override
        public void onReadError(LogicConnection c, String uuid, Exception e) {
            if (delegate != null)
                delegate.onReadError(c, uuid, e);
        }

        @Override
        public void onWriteError(LogicConnection c, String uuid, Exception e) {
            if (delegate != null)
                delegate.onWriteError(c, uuid, e);
        }

        @Override
        public void onMessage(LogicConnection c, String uuid, Object msg) throws Exception {
            if (delegate != null)
                delegate.onMessage(c, uuid, msg);
        }
    }

    public String label;
    protected InetSocketAddress address;
    protected String uuid;
    protected ConnectionListener listener;

    /**
     * Cleared by connect and set again on disconnect; TcpConnection.doDisconnect only closes when
     * it is false.
     */
    protected boolean idle = true;
    /**
     * Keeps connect from starting doConnect twice; TcpConnection clears it once the attempt ends,
     * and onDisconnected clears it too.
     */
    protected boolean connecting = false;
    protected boolean secure = false;
    protected boolean lowMemory = ClientSettings.getInstance().isEnabled();
    protected boolean connected = false;
    protected long lastActiveTime = TimeSync.getInstance().getSyncedTime();
    /**
     * Bytes read but not yet decoded, null when empty; grown by doRead and trimmed from the front
     * by decodeMessage, both on the reader thread.
     */
    protected byte[] receiveBuffer = null;
    /**
     * Left null here; each subclass constructor sets the codec for its transport.
     */
    protected PacketCodec codec = null;
    /**
     * Unbounded queue filled by sendMessage and drained by the writer thread.
     */
    protected LinkedBlockingQueue<Packet> sendQueue;

    public LogicConnection(InetSocketAddress address) {
        super();
        this.address = address;
        this.listener = new ListenerDelegate();
        this.uuid = UUID.randomUUID().toString();
        this.sendQueue = new LinkedBlockingQueue<>();
    }

    public String getEndpoint() {
        return getProtocol() + ":/" + address.getAddress() + ":" + address.getPort();
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Relies on the constructor having installed a ListenerDelegate, so the user listener is
     * wrapped rather than replacing the delegate.
     */
    public void setListener(ConnectionListener listener) {
        ((ListenerDelegate) this.listener).setDelegate(listener);
    }


    public boolean isConnecting(){
        return connecting;
    }

    public boolean isConnected(){
        return connected;
    }

    /**
     * Returns true when a packet was taken off the data, so the reader calls it until false; false
     * means too few bytes for a header or no complete packet (decode returned -1).
     */
    public boolean decodeMessage(byte[] data) throws Exception {
        if (data == null || data.length < PacketHeader.getHeaderSize()) {
            return false;
        }


        Packet packet = new Packet();
        int size = codec.decode(data, data.length, packet);
        if (size != -1) {
            ClientSettings.getInstance().addBytesReceived(size);
            // Trimming applies only when decoding the receive buffer itself: a 30-byte buffer
            // holding a 20-byte packet keeps the last 10 bytes, and an exact fit empties it.
            if (receiveBuffer == data) {
                if (receiveBuffer.length == size) {
                    receiveBuffer = null;
                } else if (data.length > size) {
                    byte[] remaining = new byte[data.length - size];
                    System.arraycopy(data, size, remaining, 0, remaining.length);
                    receiveBuffer = null;
                    receiveBuffer = remaining;
                }
            }

            // Plain compressed packets are inflated here; encrypted ones are inflated only after
            // decryption, matching sendMessage, which compresses before encrypting.
            if (!packet.isEncrypted() && packet.isCompressed()) {
                packet.setData(PacketCodec.decompress(packet.getData()));
                packet.setCompressed(false);
            }

            if (packet.isEncrypted()) {
                RpcEncryptPayload payload = new RpcEncryptPayload(
                        RegisterManager.getInstance().getStore(), 0)
                        .deserialize(packet.getData(), true);
                // A payload that cannot be decrypted is dropped, yet true is still returned since
                // its bytes are already gone from the buffer.
                if (payload == null) {
                    logger.warn("LogicConnection::decodeMessage decrypt message error payload null");
                    return true;
                }
                packet.setData(payload.getPayload());
                // The auth token carried inside the encrypted payload is restored as the packet's
                // extra head.
                packet.setExtraHead(payload.getAuthToken());
                packet.setEncrypted(false);

                if (packet.isCompressed()) {
                    packet.setData(PacketCodec.decompress(packet.getData()));
                    packet.setCompressed(false);
                }
            }

            this.listener.onMessage(this, getUuid(), packet);
            return true;
        }

        return false;
    }

    public abstract void doConnect(int connectTimeout);

    protected abstract void doRead(ByteBuffer buffer) throws Exception;

    public abstract void doDisconnect(boolean fromServer);

    protected abstract void doWrite(byte[] data) throws Exception;

    public abstract ClientSettings.Protocol getProtocol();

    public void disconnect(boolean fromServer) {
        synchronized (this) {
            doDisconnect(fromServer);
        }
    }

    /**
     * Each thread gets at most 100 ms before its running flag is cleared. A writer blocked in
     * take() is interrupted when stopped.
     */
    public void close() {
        disconnect(true);

        try {
            // Fields are set to null so a later onConnected starts fresh threads in startThreads.
            if (readerThread != null) {
                waitForReader(100L);
                readerThread.stop();
                readerThread = null;
            }

            if (writerThread != null) {
                waitForWriter(100L);
                writerThread.stop();
                writerThread = null;
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drains sendQueue on its own thread; it ends when stopped or after the first failed write.
     */
    class WriteThread implements Runnable {
        private volatile boolean running = true;
        private volatile Thread worker;

        public void stop() {
            running = false;
            Thread t = worker;
            if (t != null) {
                t.interrupt();
            }
        }

        @Override
        public void run() {
            // Kept so stop() can interrupt a take() that is waiting on an empty queue.
            worker = Thread.currentThread();
            while (running) {
                byte[] data;
                try {
                    Packet packet = sendQueue.take();
                    // Command types 1 and 3, which sendMessage also leaves unencrypted, use encode
                    // with true; every other packet goes through encodeAuto.
                    if (packet.getCmdType() == 1 ||
                            packet.getCmdType() == 3) {
                        data = codec.encode(packet, true);
                    } else {
                        data = codec.encodeAuto(packet);
                    }

                    // A packet the codec turns into null is skipped without being sent.
                    if (data == null) continue;
                } catch (InterruptedException e) {
                    // After an interrupt the loop re-checks running, so a stop ends the thread
                    // while any other interrupt just resumes waiting.
                    logger.error("continue write thread take ClientRpcMsg from queue error:", e);
                    continue;
                }


                try {
                    doWrite(data);
                    ClientSettings.getInstance().addBytesSent(data.length);
                } catch (Exception e) {
                    logger.error("write thread doWriteData error:", e);
                    // After reporting, the thread ends; packets still queued stay in sendQueue.
                    listener.onWriteError(LogicConnection.this, getUuid(), e);
                    break;
                }
            }
        }
    }

    class ReadThread implements Runnable { //channel read thread
        private volatile boolean running = true;

        public void stop() {
            running = false;
        }

        @Override
        public void run() {
            final ByteBuffer byteBuffer = ByteBuffer.allocate(524288);

            while (running) {
                try {
                    doRead(byteBuffer);

                    // Decodes as many whole packets as receiveBuffer holds; a partial packet stays
                    // for the next read.
                    while (decodeMessage(receiveBuffer)) {
                        //noop
                    }
                } catch (ClosedChannelException e) {
                    // A closed channel triggers a disconnect, and the loop continues while running
                    // is true.
                    disconnect(true);
                } catch (Exception e) {
                    // Any other failure, including one thrown by onMessage, is reported and ends
                    // the read thread.
                    listener.onReadError(LogicConnection.this, getUuid(), e);
                    break;
                }
            }
        }
    }

    protected ReadThread readerThread;
    protected WriteThread writerThread;

    /**
     * 在onConnected回调中调用(connecting->connected)
     * 否则导致read thread死等
     */
    private void startThreads() {
        // Each thread is created only if its field is null, so repeated onConnected calls start no
        // extra threads; the names carry the uuid and endpoint.
        if (readerThread == null) {
            readerThread = new ReadThread();
            Thread readThread = new Thread(readerThread);
            readThread.setName("thread-reader-" + uuid + "-" +
                    getProtocol() + "://" + address.getAddress() + ":" + address.getPort());
            readThread.start();
        }

        if (writerThread == null) {
            writerThread = new WriteThread();
            Thread writeThread = new Thread(writerThread);
            writeThread.setName("thread-writer-" + uuid + "-" +
                    getProtocol() + "://" + address.getAddress() + ":" + address.getPort());
            writeThread.start();
        }
    }

    /**
     * Holds the connection lock so connect and disconnect do not interleave; a second connect
     * while connecting is true only clears idle.
     */
    public void connect(int connectTimeout) {
        synchronized (this) {
            idle = false;
            if (!connecting) {
                connecting = true;
                doConnect(connectTimeout);
            }
        }
    }

    @Override
    public void sendMessage(Packet packet) {
        if (sendQueue != null && packet != null) {
            try {
                RegisterManager registerManager = RegisterManager.getInstance();
                // Encryption applies only to unencrypted, non-ack packets with command types other
                // than 1, -1 and 3, and only once registration has a store and a non-zero current
                // id.
                if (!packet.isEncrypted() && !packet.isAck()
                        && registerManager.isRegistered()
                        && packet.getCmdType() != 1
                        && packet.getCmdType() != -1
                        && packet.getCmdType() != 3
                        && registerManager.getStore() != null
                        && registerManager.getCurrentId() != 0){
                    RpcEncryptPayload payload = new RpcEncryptPayload(registerManager.getCurrentId(), registerManager.getStore(), 0);
                    // Data is compressed first, then wrapped with the auth token from the extra
                    // head; the extra head is cleared since it now travels inside the encrypted
                    // payload.
                    PacketCodec.compress(packet);
                    payload.setPayload(packet.getData());
                    payload.setAuthToken(packet.getExtraHead());
                    byte[] encBytes = payload.serialize();
                    packet.setData(encBytes);
                    packet.setExtraHead(null);
                    packet.setEncrypted(true);
                    logger.debug("------Encrypted enc payload:{}", CryptoUtils.toHex(encBytes));
                }
                logger.debug("write message:{}", packet);
                // The default LinkedBlockingQueue is unbounded, so put does not wait for space.
                sendQueue.put(packet);
            } catch (InterruptedException e) {
                logger.error("write message InterruptedException:", e);
            }
        }
    }

    /**
     * Waits on the ReadThread object's monitor for up to timeout milliseconds; close calls it
     * before stopping the thread.
     */
    protected void waitForReader(long timeout) throws InterruptedException {
        synchronized (readerThread) {
            readerThread.wait(timeout);
        }
    }

    protected void waitForWriter(long timeout) throws InterruptedException {
        synchronized (writerThread) {
            writerThread.wait(timeout);
        }
    }
}
