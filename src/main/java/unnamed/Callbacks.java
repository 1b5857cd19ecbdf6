/*
 * Shared callback contracts for reporting an error code with a message and for streaming status
 * results until completion.
 */
package unnamed;

public interface Callbacks {

    public interface ErrorCallback {
        void onError(int code, String message);
    }

    public interface StatusCallback {
        void onResult(String action, String statusXml);

        void onComplete();
    }

}
