/*
 * Hands each HTTP response that has a non-empty X-Ime-Upgrade-Info header to one shared
 * UpgradeChecker; other responses are ignored.
 */
package unnamed;

import android.text.TextUtils;

import okhttp3.Response;

public class UpgradeHeaderListener implements HttpUtils.ResponseCallback {

    private UpgradeChecker upgrader = new UpgradeChecker();

    @Override
    public void onResponse(Response response) {
        if (!TextUtils.isEmpty(response.header("X-Ime-Upgrade-Info", ""))) {
            upgrader.checkUpgrade(response);
        }
    }

}
