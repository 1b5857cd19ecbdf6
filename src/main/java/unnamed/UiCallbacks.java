/*
 * Groups two listener contracts: one reports the start, results, error and end of a message
 * search, the other a code, a status carrying a session id, and final success or failure.
 */
package unnamed;

import java.util.List;

public interface UiCallbacks {

    interface SearchListener {
        void onStart2();

        void onResults(List<MessageMeta> results);

        void onError(String errorMessage);

        void onFinish();
    }

    public interface PrimaryListener {
        void onCodeReceived(int code);

        void onStatus(int errorCode, String desc, String xsid, String params);

        void onSuccess();

        void onFailure(String msg);
    }
}
