/*
 * Checked exception for RPC failures, with subclasses for timeout, lost or failed connection,
 * system error and API failure. Each subclass keeps a private code of 500 plus the ordinal of its
 * ErrorCode constant.
 */
package unnamed;

public class RpcException2 extends Exception {
    public RpcException2() {
    }

    public RpcException2(String errorMessage){
        super(errorMessage);
    }

    public static class RpcTimeoutException extends RpcException2 {
        /**
         * The code depends on the declaration order of ErrorCode, so reordering those constants
         * changes it.
         */
        private static final long ERROR_CODE = 500 + ErrorCode.ERROR_TIMEOUT.ordinal();

        public RpcTimeoutException() {
        }

        public RpcTimeoutException(String errorMessage){
            super(errorMessage);
        }
    }

    public static class ConnectionLostException extends RpcException2 {
        private static final long ERROR_CODE = 500 + ErrorCode.ERROR_CONNLOST.ordinal();
    }

    public static class ConnectionFailException extends RpcException2 {
        private static final long ERROR_CODE = 500 + ErrorCode.ERROR_CONNFAIL.ordinal();
    }

    public static class SystemErrorException extends RpcException2 {
        private static final long ERROR_CODE = 500 + ErrorCode.ERROR_SYSERR.ordinal();
    }

    public static class ApiFailException extends RpcException2 {
        private static final long ERROR_CODE = 500 + ErrorCode.ERROR_APIFAIL.ordinal();

        private RpcException error;

        /**
         * The wrapped RpcException is kept in a private field, and no message is passed to the
         * parent.
         */
        public ApiFailException(RpcException error)
        {
            this.error = error;
        }
    }
}
