/*
 * Holds one outstanding call: its request packet, its deadline, and either response bytes or an
 * error code. setRspData and fail record the outcome, wake getResult through a one-shot
 * CompletionSignal, notify an attached batch and hand the callback to RpcCallExecutor. getResult
 * waits up to the call's timeout and wraps the outcome in an RpcResult.
 */
package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcFuture implements Comparable {

    private static Logger log = LoggerFactory.getLogger(RpcFuture.class);

    private Packet request;

    /**
     * Absolute time in milliseconds after which checkTimeouts fails the call, or Long.MAX_VALUE
     * for no timeout.
     */
    private long deadline;

    private Object attachment;

    private byte[] rspData = null;
    private short seqId = 0;
    private boolean done = false;
    private ErrorCode errorCode = ErrorCode.NO_ERROR;

    private CompletionSignal signal = new CompletionSignal();
    private BatchCompletion batch = null;
    private RpcCallback callback = null;
    /**
     * Also limits how long getResult waits locally; setTimeout replaces it.
     */
    private long timeoutMs = ClientSettings.getInstance().getDefaultTimeout() * 1000;

    //for compare
    @Override
    public int compareTo(Object arg0) {
        return compare((RpcFuture) arg0);
    }

    public RpcFuture(Packet request) {
        this.request = request;
    }

    public Packet getRequest() {
        return request;
    }

    public void setCallback(RpcCallback callback) {
        this.callback = callback;
    }

    public void setError(ErrorCode error) {
        fail(error, null);
    }

    /**
     * Stores the error before signaling, so a thread woken in getResult sees it; for ERROR_APIFAIL
     * callbacks the attachment is cast to RpcException.
     */
    public void fail(ErrorCode error, Object attach) {
        this.errorCode = error;
        done = true;
        attachment = attach;
        signal.set(null);
        if (batch != null) {
            batch.onFutureDone();
        }
        if (callback != null) {
            // callback
            RpcException2 e;
            // Each listed error code maps to its own RpcException2 subclass for the callback, and
            // unlisted codes get the base type.
            switch (error) {
                case ERROR:
                    e = new RpcException2();
                    break;
                case ERROR_CONNFAIL:
                    e = new RpcException2.ConnectionFailException();
                    break;
                case ERROR_CONNLOST:
                    e = new RpcException2.ConnectionLostException();
                    break;
                case ERROR_SYSERR:
                    e = new RpcException2.SystemErrorException();
                    break;
                case ERROR_TIMEOUT:
                    e = new RpcException2.RpcTimeoutException();
                    break;
                case ERROR_APIFAIL:
                    e = new RpcException2.ApiFailException((RpcException) attach);
                    break;
                default:
                    e = new RpcException2();
            }
            try {
                RpcCallExecutor.getInstance().submitError(callback, e);
            } catch (Throwable t) {
                log.error("RpcClientCallbackPool.getInstance().callExceptioned failed, throwable:", t);
            }
        }
    }

    public long getDeadline() {
        return deadline;
    }

    /**
     * The deadline is now plus the timeout, so 5000 at time 1000000 gives 1005000; zero or a
     * negative value means it never expires.
     */
    public void setTimeout(long timeoutMillis) {
        this.timeoutMs = timeoutMillis;
        deadline = SystemClock.currentTime();
        if (timeoutMillis <= 0) {
            deadline = Long.MAX_VALUE;
        } else {
            deadline += timeoutMillis;
        }
    }

    public short getSeqId() {
        return seqId;
    }

    public void setSeqId(short seqId) {
        this.seqId = seqId;
    }

    public int compare(RpcFuture o) {
        return 0;
    }

    // reply
    public void setRspData(byte[] rspData) {
        this.rspData = rspData;
        done = true;
        signal.set(null);
        if (batch != null) {
            batch.onFutureDone();
        }
        if (callback != null) {
            try {
                //client callback thread
                RpcCallExecutor.getInstance().submitResponse(callback, rspData);
            } catch (Throwable t) {
                log.warn("RpcReplyFuture::setRspData, throw", t);
            }
        }
    }

    /**
     * Waits only if not yet done, and a timeout of zero or less returns at once. A local wait
     * timeout yields an RpcTimeoutException and leaves the call's state unchanged; any error code
     * yields an RpcException2 naming the code, and otherwise the response data is returned.
     */
    public RpcResult getResult() {
        RpcResult result = new RpcResult();
        if (!done) {
            if (!signal.await(timeoutMs)) {
                result.error = new RpcException2.RpcTimeoutException("Client Local Timeout Response");
                return result;
            }
        }
        RpcException2 err = null;
        if (errorCode != ErrorCode.NO_ERROR) {
            if (errorCode == ErrorCode.ERROR_CONNFAIL)
                new RpcException2.ConnectionFailException();
            if (errorCode == ErrorCode.ERROR_CONNLOST)
                new RpcException2.ConnectionLostException();
            if (errorCode == ErrorCode.ERROR_SYSERR)
                new RpcException2.SystemErrorException();
            if (errorCode == ErrorCode.ERROR_APIFAIL)
                new RpcException2.ApiFailException((RpcException) attachment);
            if (errorCode == ErrorCode.ERROR_TIMEOUT)
                new RpcException2.RpcTimeoutException();
            err = new RpcException2("Net error,error code=" + errorCode);
        }
        if (err != null) {
            result.error = err;
        } else {
            result.data = rspData;
        }
        return result;
    }
}
