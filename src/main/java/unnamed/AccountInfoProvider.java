/*
 * Builds an AccountInfo for the current session user from the shared user-info cache.
 */
package unnamed;

import android.text.TextUtils;

public class AccountInfoProvider {

    public AccountInfo getAccountInfo() {
        AccountInfo accountInfo = new AccountInfo();
        String jid = ClientSession.rootNode.currentUser.userBuilder.getJid();
        UserInfo2 userinfo = UserInfoCache.getInstance().getUserInfo(jid);
        // On a cache miss all three fields stay null and the empty object is still returned rather
        // than null.
        if (userinfo != null) {
            accountInfo.jid = userinfo.jid;
            accountInfo.username = userinfo.phone;
            // The display name prefers markname, then nickname, else an empty string; e.g. an
            // empty markname with nickname "Ann" gives "Ann".
            accountInfo.nickname = TextUtils.isEmpty(userinfo.markname) ? (TextUtils.isEmpty(userinfo.nickname) ? "" : userinfo.nickname) : userinfo.markname;
        }
        return accountInfo;
    }
}
