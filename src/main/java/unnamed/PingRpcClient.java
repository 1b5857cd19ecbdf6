/*
 * Adds request, notification and keep-alive handling to the RPC client. sendAsync builds a request
 * packet, registers its future under the client's lock and passes the packet to sendRequest;
 * sendSync blocks on that future, and sendOneway sends without one. The thread started by
 * startPing alternates between waiting on pingLock and calling pingAndSync. pingAndSync pings
 * synchronously, corrects the clock offset from the pong and tunes the wait and timeout fields;
 * after a failure the thread switches to a growing retry delay. Connection events go to the set
 * listener or, when none is set, to RpcClientManager.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingRpcClient extends RpcClient {
    private static Logger log2 = LoggerFactory.getLogger(PingRpcClient.class);
    private static Random random = new Random(TimeSync.getInstance().getSyncedTime());
    public interface PingListener {
        public void onPing(PingRpcClient client);
    }

    /**
     * Local time of the last received packet. onReply sets it and the ping thread zeroes it at
     * start; adjustPingWait compares it with the current time.
     */
    public long lastRecvTime;
    public int pingJitter;
    private Thread pingThread;
    private PingListener pingListener;
    private ClientListener listener;

    protected boolean stopRequested;
    protected long pingStamp = 0;
    protected boolean pingRunning = false;
    /**
     * Base ping interval. adjustPingWait doubles or halves it on each healthy cycle within twice
     * the configured minimum and maximum delays, and resetPingWait restores the minimum.
     */
    private int pingWaitMs = ClientSettings.getInstance().getMinPingDelay();
    /**
     * Retry delay in seconds after a failed ping. It grows by one per retry up to the configured
     * maximum and returns to the initial delay after a successful ping.
     */
    private int pingBaseSec = ClientSettings.getInstance().getInitRetryDelay();

    protected long lastSendTime = 0;
    /**
     * Selects the retry branch of the ping loop; it is set on a failed or exceptioned ping and
     * cleared when a ping succeeds.
     */
    private boolean pingFailed;
    private final Object pingLock = new Object();

    public int pingTimeoutMs = ClientSettings.getInstance().getMinPingTimeout();

    public PingRpcClient(InetSocketAddress serverAddress, ClientSettings.Protocol connType, int timeoutSecond) {
        super(serverAddress, connType, timeoutSecond);
    }

    public void setPingListener(PingListener pingListener) {
        this.pingListener = pingListener;
    }

    public void setListener(ClientListener listener) {
        this.listener = listener;
    }

    public long getLastSendTime() {
        return lastSendTime;
    }

    protected void setLastSendTime(long lastSendTime) {
        this.lastSendTime = lastSendTime;
    }

    protected void setLastRecvTime(long lastRecvTime) {
        this.lastRecvTime = lastRecvTime;
    }

    public boolean isAlive() {
        return SystemClock.currentTime() - lastRecvTime < ClientSettings.getInstance().getRecentUseJudge() * 999;
    }

    /**
     * The future completes through onMessage, checkTimeouts or failPendingCalls, and its callback,
     * if any, runs through RpcCallExecutor.
     */
    public RpcFuture sendAsync(String method, CommandType ct, byte[] data, byte[] extraHead, long timeoutMillis, RpcCallback callback) {
        // -1 selects the ping timeout times 1000; for example, a ping timeout of 5 gives 5000.
        if (timeoutMillis == -1) {
            timeoutMillis = getPingTimeout() * 1000;
        }
        if (data == null) {
            data = new byte[0];
        }
        if (extraHead == null) {
            extraHead = new byte[0];
        }
        Packet packet = new Packet();
        packet.setCmdType((byte) 0);
        packet.setSeqId(nextSeqId());
        // A method starting with the registration prefix has every match of that prefix removed
        // and the packet marked for ack; replaceAll reads the prefix as a regular expression.
        if (method != null && method.startsWith(RegisterManager.getInstance().getPrefix())) {
            method = method.replaceAll(RegisterManager.getInstance().getPrefix(), "");
            packet.setAck(true);
        }
        if (CommandType.ping == ct) {
            packet.setAck(true);
        }
        if (ct != null) {
            packet.setSysMethod(ct);
        } else {
            packet.setMethod(method);
        }
        packet.setData(data);
        packet.setExtraHead(extraHead);
        packet.setTimeout((short) (timeoutMillis / 1000));

        updateLastSend(packet);
        // checkTimeouts and onMessage take the same lock, so a reply or timeout cannot look up
        // this future before it is in both collections.
        synchronized (this) {
            RpcFuture call = new RpcFuture(packet);
            call.setTimeout(timeoutMillis);
            call.setSeqId(packet.getSeqId());
            call.setCallback(callback);

            pendingCalls.put(call.getSeqId(), call);
            deadlineQueue.add(call);
            sendRequest(packet);
            return call;
        }
    }

    public RpcResult sendSync(String method, CommandType ct, byte[] data, byte[] extraHead, long timeoutMillis) throws RpcException2 {
        RpcResult res = sendAsync(method, ct, data, extraHead, timeoutMillis, null).getResult();
        return res;
    }

    public void sendOneway(String method, CommandType ct, byte[] data, byte[] extraHead) {
        if (data == null) {
            data = new byte[0];
        }
        if (extraHead == null) {
            extraHead = new byte[0];
        }
        Packet packet = new Packet();
        packet.setCmdType((byte) 2);
        packet.setSeqId(nextSeqId());
        if (method != null && method.startsWith(RegisterManager.getInstance().getPrefix())) {
            method = method.replaceAll(RegisterManager.getInstance().getPrefix(), "");
            packet.setAck(true);
        }
        if (CommandType.ping == ct) {
            packet.setAck(true);
        }
        if (ct != null) {
            packet.setSysMethod(ct);
        } else {
            packet.setMethod(method);
        }
        packet.setData(data);
        packet.setExtraHead(extraHead);

        updateLastSend(packet);
        synchronized (this) {
            sendRequest(packet);
        }
    }

    private short nextSeqId() {
        return SeqIdGenerator.getInstance().nextSeq();
    }

    /**
     * Refreshes lastSendTime unless the packet is a user method whose system method is ping;
     * pingAndSync skips pinging while this time is recent.
     */
    private void updateLastSend(Packet msg) {
        if (msg != null && (!msg.isUserMethod() || msg.getSysMethod() != CommandType.ping)) {
            setLastSendTime(SystemClock.currentTime());
        }
    }

    /**
     * Doubles the interval if a packet arrived within the last interval (interval times 1000 plus
     * jitter, compared in milliseconds); otherwise it halves the interval. It then clamps the
     * result to twice the configured delays: with a minimum of 10 and a maximum of 60, a wait of
     * 80 doubles to 160 and is cut to 120.
     */
    private int adjustPingWait() {
        if (SystemClock.currentTime() <= lastRecvTime + pingWaitMs * 1000 + pingJitter) {
            log2.info("wait:" + pingWaitMs + " *=2");
            pingWaitMs *= 2;
        } else {
            log2.info("wait:" + pingWaitMs + " /=2");
            pingWaitMs /= 2;
        }
        if (pingWaitMs > ClientSettings.getInstance().getMaxPingDelay() * 2) {
            pingWaitMs = ClientSettings.getInstance().getMaxPingDelay() * 2;
        }
        if (pingWaitMs < ClientSettings.getInstance().getMinPingDelay() * 2) {
            pingWaitMs = ClientSettings.getInstance().getMinPingDelay() * 2;
        }
        return pingWaitMs;
    }

    public void wakePing() {
        synchronized (pingLock) {
            pingLock.notify();
        }
    }

    /**
     * Zeroing lastSendTime makes the next pingAndSync send a ping instead of skipping it.
     */
    public void resetPingWait() {
        pingWaitMs = ClientSettings.getInstance().getMinPingDelay();
        lastSendTime = 0;
    }

    public int getPingTimeout() {
        return pingTimeoutMs < ClientSettings.getInstance().getMinPingTimeout() ? ClientSettings.getInstance().getMinPingTimeout() : pingTimeoutMs;
    }

    public void startPing() {
        stopRequested = false;
        pingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // With both times zeroed, the first healthy cycle halves the wait and pings right
                // away.
                pingRunning = true;
                lastRecvTime = 0;
                lastSendTime = 0;
                while (!stopRequested) {
                    try {
                        // Retry branch: waits the base in seconds plus up to a quarter of it more,
                        // so a base of 4 gives 4000 to 4999 ms, then raises the base for the next
                        // retry.
                        if (pingFailed) {
                            pingJitter = random.nextInt((pingBaseSec * 1000) / 4);
                            int wait = (pingBaseSec * 1000 + pingJitter);
                            log2.info("--------delay ping wait base:" + pingBaseSec + "seconds wait total:" + wait + " mseconds");
                            pingBaseSec++;
                            if (pingBaseSec > ClientSettings.getInstance().getMaxRetryDelay()) {
                                pingBaseSec = ClientSettings.getInstance().getMaxRetryDelay();
                            }
                            // sleep
                            synchronized (pingLock) {
                                pingLock.wait(wait);
                            }

                            // update ping timeout
                            pingTimeoutMs = ClientSettings.getInstance().getMinPingTimeout() + pingBaseSec * 4;
                            // Passing the wait makes pingAndSync skip the ping if anything was
                            // sent within the last half of that wait.
                            if (!pingAndSync(wait)) {
                                pingFailed = true;
                                conn.disconnect(true);
                            }
                        } else {
                            // Healthy branch: waitTotal is half of the adjusted wait plus jitter,
                            // in milliseconds. A wait of 20 with a jitter of 3000 gives (20000 +
                            // 3000) / 2 = 11500 ms, which serves both as the skip window and as
                            // the sleep that follows.
                            int wait = adjustPingWait();
                            pingJitter = random.nextInt((wait * 1000) / 4);
                            int waitTotal = (wait * 1000 + pingJitter) / 2;
                            log2.info("--------ping wait base:" + wait + "seconds wait total:" + waitTotal + " mseconds");
                            // On failure the connection is dropped and the next cycle takes the
                            // retry branch; on success the thread sleeps on pingLock until the
                            // wait ends or wakePing notifies it.
                            if (!pingAndSync(waitTotal)) {
                                pingFailed = true;
                                conn.disconnect(true);
                            } else {
                                pingFailed = false;
                                synchronized (pingLock) {
                                    pingLock.wait(waitTotal);
                                }
                            }
                        }

                    } catch (RpcException2 e) {
                        log2.warn("ping pong exceptioned:", e);
                        pingFailed = true;
                        conn.disconnect(true);
                    } catch (InterruptedException e) {

                    } catch (NullPointerException e) {
                        pingFailed = true;
                        e.printStackTrace();
                    }
                }
                pingRunning = false;
            }

            // Returns false only when the ping response is unsuccessful. When something was sent
            // recently it skips the request and still returns true, and in both success cases it
            // calls the ping listener.
            protected boolean pingAndSync(int timeoutMs) throws RpcException2 {
                boolean ret = false;
                if (SystemClock.currentTime() > lastSendTime + timeoutMs / 2) {
                    long transTime = SystemClock.currentTime();
                    // Also sets the client-wide connect timeout that connect passes on to half the
                    // ping timeout.
                    PingRpcClient.this.timeoutMs = pingTimeoutMs / 2;
                    RpcResult response = sendSync(null, CommandType.ping, null, null, pingTimeoutMs);

                    if (!response.isSuccess()) {
                        return ret;
                    }
                    pingFailed = false;

                    // If the pong payload decodes to null, the clock correction is skipped but the
                    // ping still counts as a success.
                    TimestampMessage pong = new TimestampMessage().decode(response.data);
                    if (pong != null) {
                        long now = SystemClock.currentTime();
                        // The local reference is moved back by half the round trip: sent at 1000
                        // and received at 1100 gives a ttl of 100 and a now of 1050, so a pong of
                        // 1080 gives an offset of 30.
                        long ttl = now - transTime;
                        now -= ttl / 2;
                        long pongTimestamp = pong.getTimestamp();

                        boolean updated= TimeSync.getInstance().updateOffset(pongTimestamp - now,ttl);
                        log2.info("fixed:{} time gap between local and server,ttl:{},fix:{} local:{},server:{}", updated, ttl, pongTimestamp - now, now, pongTimestamp);
                    }

                    pingBaseSec = ClientSettings.getInstance().getInitRetryDelay();//成功后 恢复pingBase为初始值
                    int minimumTimeout = ClientSettings.getInstance().getMinPingTimeout();//ping timeout 最小值
                    if (pingWaitMs > minimumTimeout) { //下次ping间隔大于最小值时 timeout不超过ping间隔
                        if (pingTimeoutMs > pingWaitMs)
                            pingTimeoutMs = pingWaitMs;
                    }

                    if (pingTimeoutMs > minimumTimeout) {//每次递减1
                        pingTimeoutMs--;
                    } else {
                        pingTimeoutMs = minimumTimeout;
                    }
                }
                if (pingListener != null)
                    pingListener.onPing(PingRpcClient.this);

                ret = true;
                return ret;
            }

        });
        pingThread.setName("thread-ping-" + toString());
        pingThread.start();
    }

    /**
     * Returns early when no ping thread is running. Otherwise it sets the stop flag and interrupts
     * the thread, whose loop swallows the interrupt and exits at its next check.
     */
    public void stopPing() {
        if (!pingRunning || pingThread == null)
            return;
        stopRequested = true;
        pingThread.interrupt();
    }

    @Override
    public void close() {
        try {
            stopPing();
            super.close();
        } catch (Exception e) {

        }
    }

    /**
     * Every received packet refreshes lastRecvTime, and a type 1 reply also refreshes
     * lastSendTime. A successful type 2 or type 0 packet reports lastSendTime to the listener or
     * to RpcClientManager.
     */
    @Override
    protected void onReply(Packet rsp) {
        long now = SystemClock.currentTime();
        setLastRecvTime(now);
        if (rsp.getCmdType() == 1) {
            setLastSendTime(now);
        }

        if (rsp.getErrorCode() == ErrorCode.NO_ERROR && (rsp.getCmdType() == 2 || rsp.getCmdType() == 0)) {
            if (listener != null) {
                listener.onRecvTime(lastSendTime);
            } else {
                RpcClientManager.getInstance().onRecvTime(lastSendTime);
            }
        }
    }

    /**
     * Each connection hook from here on forwards to the set listener or, when none is set, to
     * RpcClientManager.
     */
    @Override
    protected void onExceptionCaught(LogicConnection conn, Exception ex) {
        log2.error("ClientRpcHandler::onExceptionCaught");
        if (listener != null) {
            listener.onExceptionCaught(conn, ex);
        } else {
            RpcClientManager.getInstance().onExceptionCaught(conn, ex);
        }
    }

    @Override
    protected void onConnClosed(LogicConnection conn) {
        log2.error("ClientRpcHandler::onConnClosed");
        if (listener != null) {
            listener.onConnClosed(conn);
        } else {
            RpcClientManager.getInstance().onConnClosed(conn);
        }
    }

    @Override
    protected void onConnected(LogicConnection conn) {
        log2.error("ClientRpcHandler::onConnected");
        if (listener != null) {
            listener.onConnected(conn);
        } else {
            RpcClientManager.getInstance().onConnected(conn);
        }
    }

    @Override
    protected void onConnecting(LogicConnection conn) {
        log2.error("ClientRpcHandler::onConnecting");
        if (listener != null) {
            listener.onConnecting(conn);
        } else {
            RpcClientManager.getInstance().onConnecting(conn);
        }
    }

    /**
     * Stops pinging, calls RpcClientManager.closeAll, then disconnects this client's connection if
     * one remains; disconnect errors are only printed.
     */
    public void shutdown() {
        stopPing();
        RpcClientManager.getInstance().closeAll();
        if(conn!=null){
            try {
                conn.disconnect(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
