/*
 * Picks one contact to share as a personal card. It hosts SelectRosterFragment in single-choice
 * mode and, when a jid is reported, returns that contact's card to the caller and closes.
 */
package com.dalsalix.messenger.ui.group.addmember;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.dalsalix.messenger.message.ContentInfo;

import unnamed.ClientSession;
import unnamed.ResourceIds;
import unnamed.UserInfoCache;
import unnamed.UserSession2;

/**
 * @description 选择联系人发送名片
 */

public class SelectVCardAct extends GroupSelectWithBottomBarAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSelectedBar();
        // Runs only on first creation. After a restore the fragment manager brings back the
        // existing fragment, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            SelectRosterFragment fragment = new SelectRosterFragment();
            Bundle args = new Bundle();
            args.putBoolean("isRosterEditMode", false);
            fragment.setArguments(args);
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().add(ResourceIds.id.content, fragment).commit();
        }
    }

    @Override
    public void onText(String jid) {
        super.onText(jid);
        ContentInfo contentInfo = new ContentInfo();
        contentInfo.setTitle(jid);
        // Takes the display name from UserInfoCache and falls back to the username of the matching
        // configured contact. With no match, the summary stays as the cache returned it.
        String displayName = UserInfoCache.getInstance().getDisplayName(jid);
        if (TextUtils.isEmpty(displayName)) {
            for (UserSession2 userSession2 : ClientSession.rootNode.getConfig().contacts) {
                if (userSession2.userBuilder.getJid().equals(jid)) {
                    displayName = userSession2.userBuilder.getUsername();
                    break;
                }
            }
        }
        contentInfo.setSummary(displayName);
        Intent intent = new Intent();
        intent.putExtra("personal_card_info", contentInfo);
        // The result carries a ContentInfo with the jid as title under "personal_card_info".
        setResult(RESULT_OK, intent);
        finish();
    }

}
