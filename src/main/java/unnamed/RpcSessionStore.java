/*
 * Keeps the RPC service xsid, with its lifetime and last save time, both in fields and in
 * AccountPrefs. getRpcXsid returns the cached value until its lifetime has passed. Once two thirds
 * of the lifetime have gone it starts a background fetch, and when the xsid is expired or empty it
 * fetches synchronously. A fetch calls the upgrade URL with the user xsid from SessionManager and
 * stores the result through saveRpcXsid.
 */
package unnamed;

import android.text.TextUtils;

import com.dalsalix.messenger.ui.account.AccountPrefs;

import org.json.JSONObject;

class RpcSessionStore {
    // -111 marks a value not yet loaded from AccountPrefs
    private long lifetimeSeconds = -111;
    private long refreshTimeMillis = -111;

    public String getRpcXsid() {
        String rpcXsid;
        // On expiry the caller blocks on the network, and gets null when the fetch fails.
        if (isExpired()) {
            rpcXsid = fetchRpcXsid();
        } else {
            if (needsRefresh()) {
                // The background fetch runs without any lock, and the current value is returned at
                // once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fetchRpcXsid();
                    }
                }).start();
            }
            rpcXsid = RequestDefaults.baseRequest.getXsid();
            // The xsid is loaded from prefs into the shared request builder when that builder
            // holds none.
            if (TextUtils.isEmpty(rpcXsid)) {
                rpcXsid = AccountPrefs.getInstance().getLastRpcXsid();
                RequestDefaults.baseRequest.setXsid(rpcXsid);
            }
        }
        return rpcXsid;
    }

    public void saveRpcXsid(String rpcXsid, long lifetimeSeconds) {
        // clearCredentials saves null: the builder takes no null, so the xsid is cleared instead.
        if (rpcXsid == null) {
            RequestDefaults.baseRequest.clearXsid();
        } else {
            RequestDefaults.baseRequest.setXsid(rpcXsid);
        }
        // The token, its lifetime and the current time are written together, so the age measured
        // later starts at this save.
        AccountPrefs.getInstance().setLastRpcXsid(rpcXsid);
        setLifetimeSeconds(lifetimeSeconds);
        setRefreshTimeMillis(System.currentTimeMillis());
    }

    private long getLifetimeSeconds() {
        // Until a setter runs, each call reads AccountPrefs again, because the loaded value is
        // never stored in the field.
        return lifetimeSeconds == -111 ?
                AccountPrefs.getInstance().getLastRpcXsidExpires() :
                lifetimeSeconds;
    }

    private void setLifetimeSeconds(long lifetimeSeconds) {
        this.lifetimeSeconds = lifetimeSeconds;
        AccountPrefs.getInstance().setLastRpcXsidExpires(lifetimeSeconds);
    }

    private long getRefreshTimeMillis() {
        return refreshTimeMillis == -111 ?
                AccountPrefs.getInstance().getLastRpcXsidTime() :
                refreshTimeMillis;
    }

    private void setRefreshTimeMillis(long lastRefreshTime) {
        this.refreshTimeMillis = lastRefreshTime;
        AccountPrefs.getInstance().setLastRpcXsidTime(lastRefreshTime);
    }

    private boolean needsRefresh() {
        // For example, with a lifetime of 3600 s, refreshing starts once the age reaches 2400 s.
        // With a lifetime of 0, both this check and isExpired are true at once.
        return (System.currentTimeMillis() - getRefreshTimeMillis()) /
                1000 >= getLifetimeSeconds() * 2 / 3;
    }

    private boolean isExpired() {
        String rpcXsid = RequestDefaults.baseRequest.getXsid();
        if (TextUtils.isEmpty(rpcXsid)) {
            rpcXsid = AccountPrefs.getInstance().getLastRpcXsid();
        }
        long secondsSurvived = (System.currentTimeMillis() -
                getRefreshTimeMillis()) / 1000;
        return TextUtils.isEmpty(rpcXsid) || secondsSurvived >= getLifetimeSeconds();
    }

    private String fetchRpcXsid() {
        String rpcXsid = null;
        String xsid = SessionManager.getInstance().getCredential(SessionManager.CredentialType.XSID);
        String resData = HttpUtils.get(EnvManager.getEnvConfig().getUpgradeUrl() + xsid);
        // Skips parsing when HttpUtils reports failure with its failMessage.
        if (!resData.equals(HttpUtils.failMessage)) {
            try {
                JSONObject jsonObj = new JSONObject(resData);
                if (jsonObj.has("errorCode") && jsonObj.optInt("errorCode") == 0) {
                    JSONObject innerJsonObj = jsonObj.optJSONObject("data");
                    rpcXsid = innerJsonObj.optString("token");
                    long lifetime = innerJsonObj.optLong("expiresIn", 0);
                    // expiresIn defaults to 0 when absent, which makes the saved token count as
                    // expired on the next call.
                    saveRpcXsid(rpcXsid, lifetime);
                }
            } catch (Exception e) {}
        }
        return rpcXsid;
    }
}
