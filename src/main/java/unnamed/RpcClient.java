/*
 * Base client that owns one logical connection and tracks outstanding calls. Futures sit in
 * pendingCalls, keyed by sequence id, and in a TreeSet that a Timer task scans for overdue calls,
 * while onMessage completes them as replies arrive. Packets sent while unconnected are queued, a
 * connection of the configured protocol is opened, and onConnected flushes the queue. The
 * connection callbacks maintain the idle and connecting flags, reconnect when queued packets
 * remain after a disconnect, and forward events to protected hooks that subclasses override.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcClient implements ConnectionListener {

    private static Logger log = LoggerFactory.getLogger(RpcClient.class);

    /**
     * Null before connect, after close and after each disconnect.
     */
    protected LogicConnection conn;

    protected ConcurrentHashMap<Short, RpcFuture> pendingCalls = new ConcurrentHashMap<>();
    /**
     * checkTimeouts walks this set from its first element and stops at the first future whose
     * deadline has not passed, so RpcFuture.compareTo decides which futures get checked.
     */
    protected TreeSet<RpcFuture> deadlineQueue = new TreeSet<>();

    private Timer timer;
    private CheckTimeoutTask timeoutTask;

    private boolean closed;
    /**
     * True while no connection is wanted. connect clears it, and close or a disconnect that does
     * not reconnect sets it again; onDisconnected calls onConnClosed only while it is false.
     */
    private boolean idle;
    /**
     * Stops connect from opening a second connection; it is cleared by a connect error and at the
     * end of onDisconnected.
     */
    private boolean connecting;

    /**
     * Packets waiting for a live connection; created lazily, flushed by onConnected and dropped by
     * reset.
     */
    private ArrayList<Packet> pendingMsgs;

    private InetSocketAddress serverAddress = null;
    private ClientSettings.Protocol connType;
    public String connUid;

    /**
     * Connect timeout in milliseconds passed to conn.connect; the ping thread in PingRpcClient
     * overwrites it.
     */
    public int timeoutMs;

    public RpcClient(InetSocketAddress serverAddress, ClientSettings.Protocol connType, int timeoutSecond) {
        pendingMsgs = null;
        closed = false;
        this.connType = connType;
        this.serverAddress = serverAddress;
        idle = true;
        connecting = false;
        timer = new Timer();
        timeoutMs = timeoutSecond * 1000;
        timeoutTask = new CheckTimeoutTask();
        // Timeouts are checked once every timeoutSecond, so a call can fail up to that long after
        // its deadline; Timer.schedule rejects a period of zero or less.
        timer.schedule(timeoutTask, timeoutSecond * 1000, timeoutSecond * 1000);
    }

    /**
     * Collects overdue futures first and removes them afterwards, because removing from the
     * TreeSet during iteration would break the iterator; their callbacks are submitted while the
     * lock is held.
     */
    protected void checkTimeouts() {
        long now = SystemClock.currentTime();
        synchronized (this) {
            Iterator<RpcFuture> itor = deadlineQueue.iterator();
            ArrayList<RpcFuture> timeoutCalls = new ArrayList<RpcFuture>();
            while (itor.hasNext()) {
                RpcFuture call = itor.next();
                if (now < call.getDeadline()) {
                    break;
                }
                timeoutCalls.add(call);
            }
            for (RpcFuture call : timeoutCalls) {
                // callback
                call.setError(ErrorCode.ERROR_TIMEOUT);
                pendingCalls.remove(call.getSeqId());
                deadlineQueue.remove(call);
            }
        }
    }

    /**
     * Writes straight to a live connection; otherwise it queues the packet and decides whether to
     * call connect.
     */
    protected synchronized void sendRequest(Packet packet) {
        if (conn == null || !conn.isConnected()) {
            if (pendingMsgs == null) {
                pendingMsgs = new ArrayList<Packet>();
            }
            pendingMsgs.add(packet);
            // connect is skipped only when the client is not idle and there is no connection or it
            // is still connecting. For example, a second packet queued after connect has cleared
            // idle just waits for the flush.
            if (!(((conn == null || conn.isConnecting()) && idle) || (conn != null && !conn.isConnecting()))) {
                return;
            }
            log.info("write message asyncConnect!");
            connect();
        } else {
            conn.sendMessage(packet);
        }
    }

    /**
     * Has an effect only on the first call: it fails pending calls, drops queued packets, cancels
     * the timeout timer and detaches the connection.
     */
    public void close() {
        LogicConnection closing = null;
        synchronized (this) {
            if (!closed) {
                closed = true;
                reset();
                closing = conn;
                conn = null;
                timer.cancel();
                timer = null;
                idle = true;
            }
        }
        // Closed outside the client's lock: a disconnect holds the connection's lock while it
        // reports to this client, so closing under both locks could deadlock with it.
        if (closing != null) closing.close();
    }

    /**
     * Fails every pending call with ERROR_CONNLOST and discards any queued packets.
     */
    public void reset() {
        failPendingCalls();
        if (pendingMsgs != null) {
            pendingMsgs.clear();
            pendingMsgs = null;
        }
    }

    public LogicConnection getConn() {
        return conn;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public boolean isIdle() {
        return idle;
    }

    class CheckTimeoutTask extends TimerTask {
        public CheckTimeoutTask() {
        }

        @Override
        public void run() {
            try {
                checkTimeouts();
            } catch (Throwable t) {
                log.error("CheckReplyTimeoutTimerTask.run ", t);
            }
        }
    }

    protected void onReply(Packet rsp) {
    }

    protected void onExceptionCaught(LogicConnection conn, Exception ex) {
    }

    protected void onConnClosed(LogicConnection conn) {
    }

    protected void onConnected(LogicConnection conn) {
    }

    protected void onConnecting(LogicConnection conn) {
    }

    @Override
    public void onConnecting(LogicConnection connection, String key, ClientSettings.Protocol type) {
        log.info("Type:" + type + " Connuid:" + key + " is connecting");
        onConnecting(connection);
    }

    /**
     * Flushes queued packets on the new connection, then calls the onConnected hook. If the queue
     * is empty, the hook is called and nothing is flushed.
     */
    @Override
    public void onConnected(LogicConnection connection, String key, ClientSettings.Protocol type) {
        log.info("Type:" + type + " Connuid:" + key + " is connected");
        this.conn = connection;
        connecting = false;
        synchronized (this) {
            if (pendingMsgs == null || pendingMsgs.size() == 0) {
                onConnected(connection);
                return;
            }
            for (Packet packet : pendingMsgs) {
                this.conn.sendMessage(packet);
            }
            pendingMsgs.clear();
            onConnected(connection);
        }
    }

    @Override
    public void onDisconnected(LogicConnection connection, String key, ClientSettings.Protocol type) {
        log.info("Type:" + type + " Connuid:" + key + " closed");
        synchronized (this) {
            if (!idle) onConnClosed(connection);
            conn = null;
            if (closed) {
                idle = true;
                reset();
            } else {
                if (pendingMsgs != null && pendingMsgs.size() > 0 && !connecting) {
                    log.info("connClosed asyncConnect!");
                    connect();
                } else {
                    idle = true;
                    reset();
                }
            }
            connecting = false;
        }
    }

    /**
     * Unlike read and write errors, a connect error also clears connecting, so connect can open a
     * new connection later.
     */
    @Override
    public void onConnectError(LogicConnection connection, String key, Exception e) {
        log.info("Type:" + connType + " Connuid:" + key + " conn exceptioned:", e);
        handleConnError(connection, e);
        connecting = false;
    }

    @Override
    public void onReadError(LogicConnection connection, String key, Exception e) {
        log.info("Type:" + connType + " Connuid:" + key + " read exceptioned:", e);
        handleConnError(connection, e);
    }

    @Override
    public void onWriteError(LogicConnection connection, String key, Exception e) {
        log.info("Type:" + connType + " Connuid:" + key + " write exceptioned:", e);
        handleConnError(connection, e);

    }

    /**
     * Disconnects the client's current connection, which may not be the one that reported the
     * error, then passes the exception to the hook.
     */
    private void handleConnError(LogicConnection connection, Exception e) {
        if (conn != null) {
            conn.disconnect(false);
        }
        onExceptionCaught(connection, e);
    }

    /**
     * Types 1, 3, -1 and -2 complete the pending future with the same sequence id; types 2 and 0
     * go to RpcCallExecutor as a notify and a request.
     */
    @Override
    public void onMessage(LogicConnection connection, String key, Object msg) throws Exception {
        Packet packet = (Packet) msg;
        onReply(packet);
        switch (packet.getCmdType()) {
            case 3:
            case 1:
            case -1:
            case -2:
                synchronized (this) {
                    // Removing under the lock means a reply and a timeout cannot both complete one
                    // future; a reply for an unknown or already expired id is ignored.
                    RpcFuture rpcFuture = pendingCalls.remove(packet.getSeqId());
                    if (rpcFuture != null) {
                        deadlineQueue.remove(rpcFuture);
                        // With no error code, types 1 and 3 deliver data and -1 fails with the
                        // packet's error, while -2 completes nothing.
                        if (packet.getErrorCode() == ErrorCode.NO_ERROR) {
                            if (packet.getCmdType() == 1 || packet.getCmdType() == 3) {
                                rpcFuture.setRspData(packet.getData());
                            } else if (packet.getCmdType() == -1) {
                                rpcFuture.fail(ErrorCode.ERROR_APIFAIL, packet.getError());
                            }
                        } else {
                            if (packet.getErrorCode() == ErrorCode.ERROR_SYSERR) { // system error
                                rpcFuture.setError(ErrorCode.ERROR_SYSERR);
                            } else if (packet.getErrorCode() == ErrorCode.ERROR_APIFAIL) { // api error
                                // An API failure with code 506 is not failed yet: a token refresh
                                // starts, and its callback resends this future on success or fails
                                // it otherwise.
                                if (packet.getError() != null && packet.getError().getCode() == RpcException.CODE_506) {
                                    log.info("force async refresh token!");
                                    RegisterManager.getInstance().registerAsync(new TokenRefreshCallback(rpcFuture));
                                } else {
                                    rpcFuture.fail(ErrorCode.ERROR_APIFAIL, packet.getError());
                                }
                            } else { // other errors
                                rpcFuture.setError(packet.getErrorCode());
                            }
                        }
                    }
                }
                break;
            case 2:
                RpcCallExecutor.getInstance().notifyClient(connection, packet);
                break;
            case 0:
                RpcCallExecutor.getInstance().requestClient(connection, packet);
                break;
            default:
                log.error("cmdtype={} not supported", packet.getCmdType());
                break;
        }
    }

    class TokenRefreshCallback implements AuthCallback {
        private RpcFuture call;

        public TokenRefreshCallback(RpcFuture call) {
            this.call = call;
        }

        @Override
        public void onError(AuthException error) {
            call.fail(ErrorCode.ERROR_APIFAIL, new RpcException(RpcException.CODE_506, "refresh token failed"));
        }

        @Override
        public void onSuccess(AuthKey authKey) {
            // Re-registers the future under its old sequence id before resending, so the reply to
            // the resent packet finds it.
            synchronized (RpcClient.this) {
                pendingCalls.put(call.getSeqId(), call);
                deadlineQueue.add(call);
            }
            sendRequest(call.getRequest());
            RpcClientManager.getInstance().createDefaultSession().setAutoConnect(false);
        }
    }

    private void failPendingCalls() {
        for (Map.Entry<Short, RpcFuture> entry : pendingCalls.entrySet()) {
            entry.getValue().setError(ErrorCode.ERROR_CONNLOST);
        }
        pendingCalls.clear();
    }

    /**
     * Clears idle even when an attempt is already under way, and then returns. Otherwise it builds
     * a connection for the configured protocol (TCP for any unlisted value) and starts it with
     * timeoutMs, with its events delivered to this listener.
     */
    public void connect() {
        synchronized (this) {
            idle = false;
            if (connecting) {
                return;
            }
            connecting = true;
            switch (connType) {
                case udp:
                    conn = new UdpConnection(serverAddress);
                    break;
                case http:
                    conn = new HttpConnection(serverAddress);
                    break;
                case https:
                    conn = new HttpsConnection(serverAddress);
                    break;
                case ws:
                    conn = new WebSocketConnection(serverAddress);
                    break;
                default:
                    conn = new TcpConnection(serverAddress);
                    break;
            }
            conn.label = connUid;
            conn.setListener(this);
            conn.connect(timeoutMs);
        }

    }

}
