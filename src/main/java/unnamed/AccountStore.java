/*
 * Thin adapter that reads and writes the last-login JID, DSID and secret straight through the
 * shared AccountPrefs instance. It keeps no copy of its own, so each get returns whatever the
 * latest set stored. SessionManager routes those three credential types here.
 */
package unnamed;

import com.dalsalix.messenger.ui.account.AccountPrefs;

class AccountStore {
    public String getJid() {
        return AccountPrefs.getInstance().getLastLoginJid();
    }

    public void setJid(String value) {
        AccountPrefs.getInstance().setLastLoginJid(value);
    }

    public String getDsid() {
        return AccountPrefs.getInstance().getLastLoginDsid();
    }

    public void setDsid(String value) {
        AccountPrefs.getInstance().setLastLoginDsid(value);
    }

    public String getSecret() {
        return AccountPrefs.getInstance().getLastLoginSecret();
    }

    public void setSecret(String value) {
        AccountPrefs.getInstance().setLastLoginSecret(value);
    }
}
