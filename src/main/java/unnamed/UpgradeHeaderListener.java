package unnamed;

import android.text.TextUtils;

public class UpgradeHeaderListener implements HttpUtils.ResponseCallback {

    private UpgradeChecker upgrader = new UpgradeChecker();

    @Override
    public void onResponse(HttpResponse2 response) {
        // Skips the upgrade check when the header is absent or empty, so ordinary responses cost
        // nothing.
        if (!TextUtils.isEmpty(response.getHeader("X-Ime-Upgrade-Info", ""))) {
            upgrader.checkUpgrade(response);
        }
    }

}
