// Stand-in for the copy of android-async-http's response handler that sat in this package (public send methods, Apache HttpResponse); subclasses override onSuccess/onFailure.
package com.dalsalix.messenger.utils.serverLoader;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class AsyncHttpResponseHandler {

    public void onSuccess(int statusCode, String content) {
    }

    public void onFailure(Throwable error, String content) {
    }

    public void sendResponseMessage(HttpResponse response) {
        int status = response.getStatusLine().getStatusCode();
        String content;
        try {
            content = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            sendFailureMessage(e, "");
            return;
        }
        // The callbacks run at once on the calling thread, while android-async-http posts them to
        // the looper of the thread that made the handler.
        if (status >= 300) {
            onFailure(new Exception("HTTP " + status), content);
        } else {
            onSuccess(status, content);
        }
    }

    public void sendFailureMessage(Throwable error, String content) {
        onFailure(error, content);
    }
}
