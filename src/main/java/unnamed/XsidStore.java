/*
 * Caches the user's login xsid, with its lifetime and last save time, in fields mirrored in
 * AccountPrefs. getXsid refreshes synchronously through SessionManager.refreshSession when the
 * xsid is empty or its lifetime has passed. It refreshes in a background thread once two thirds of
 * the lifetime have gone. getCachedXsid only ever uses the background route.
 */
package unnamed;

import android.text.TextUtils;

import com.dalsalix.messenger.ui.account.AccountPrefs;

class XsidStore {
    private String xsid = null;
    // -111 marks a value not yet loaded from AccountPrefs
    private long lifetimeSeconds = -111;
    private long refreshTimeMillis = -111;

    /**
     * Never waits for the network, so it can return an expired value or whatever AccountPrefs
     * holds.
     */
    public String getCachedXsid() {
        if (needsRefresh()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SessionManager.getInstance().refreshSession();
                }
            }).start();
        }
        if (xsid == null) {
            xsid = AccountPrefs.getInstance().getLastLoginXsid();
        }
        return xsid;
    }

    public void saveXsid(String xsid, long lifetimeSeconds) {
        this.xsid = xsid;
        AccountPrefs.getInstance().setLastLoginXsid(xsid);
        setLifetimeSeconds(lifetimeSeconds);
        setRefreshTimeMillis(System.currentTimeMillis());
    }

    /**
     * Until saveXsid runs, each call reads AccountPrefs, because the loaded value is not kept in
     * the field.
     */
    public long getLifetimeSeconds() {
        return lifetimeSeconds == -111 ?
                AccountPrefs.getInstance().getLastLoginXsidExpire() :
                lifetimeSeconds;
    }

    private void setLifetimeSeconds(long lifetimeSeconds) {
        this.lifetimeSeconds = lifetimeSeconds;
        AccountPrefs.getInstance().setLastLoginXsidExpire(lifetimeSeconds);
    }

    public String getXsid() {
        String xsid;
        if (isExpired()) {
            // This runs on the caller's thread, which already holds SessionManager's lock when
            // reached through getCredential.
            ChatInfo chatInfo = SessionManager.getInstance().refreshSession();
            // Null when refreshSession returned no info.
            xsid = chatInfo == null ? null : chatInfo.getChatId();
        } else {
            // For example, with a lifetime of 3600 s, an xsid saved 2500 s ago is returned as is
            // while a new one is fetched in the background.
            if (needsRefresh()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SessionManager.getInstance().refreshSession();
                    }
                }).start();
            }
            if (this.xsid == null) {
                this.xsid = AccountPrefs.getInstance().getLastLoginXsid();
            }
            xsid = this.xsid;
        }
        return xsid;
    }

    private long getRefreshTimeMillis() {
        return refreshTimeMillis == -111 ?
                AccountPrefs.getInstance().getLastLoginXsidTime() :
                refreshTimeMillis;
    }

    private void setRefreshTimeMillis(long lastRefreshTime) {
        this.refreshTimeMillis = lastRefreshTime;
        AccountPrefs.getInstance().setLastLoginXsidTime(lastRefreshTime);
    }

    private boolean needsRefresh() {
        return (System.currentTimeMillis() - getRefreshTimeMillis()) /
                1000 >= getLifetimeSeconds() * 2 / 3;
    }

    private boolean isExpired() {
        // A side effect: an empty field is filled from AccountPrefs before the age check.
        if (TextUtils.isEmpty(this.xsid)) {
            this.xsid = AccountPrefs.getInstance().getLastLoginXsid();
        }
        long secondsSurvived = (System.currentTimeMillis() -
                getRefreshTimeMillis()) / 1000;
        return TextUtils.isEmpty(this.xsid) || secondsSurvived >= getLifetimeSeconds();
    }
}
