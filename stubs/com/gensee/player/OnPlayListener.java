// Stand-in for the Gensee SDK's OnPlayListener: the events of joining and watching a live room.
package com.gensee.player;

import com.gensee.entity.UserInfo;

public interface OnPlayListener {
    /** Join answers: 6 joined; 7, 8 and 9 failed; 11 not started yet; 12 room full. */
    void onJoin(int code);

    void onUserJoin(UserInfo user);

    void onUserLeave(UserInfo user);

    void onUserUpdate(UserInfo user);

    void onRosterTotal(int count);

    void onReconnecting();

    void onLeave(int code);

    void onCaching(boolean caching);

    void onErr(int code);

    void onDocSwitch(int docId, String name);

    void onVideoBegin();

    void onVideoEnd();

    void onVideoSize(int width, int height, boolean landscape);

    void onAudioLevel(int level);

    void onPublish(boolean publish);

    void onSubject(String subject);

    void onPageSize(int docId, int pageCount, int page);

    void onPublicMsg(long time, String message);

    void onLiveText(String name, String text);

    void onRollcall(int rollcallId);

    void onLottery(int lotteryId, String name);

    void onFileShare(int shareId, String name, String url);

    void onFileShareDl(int shareId, String name, String filePath);

    void onInvite(int inviteId, boolean accept);

    void onMicNotify(int type);

    void onScreenStatus(boolean landscape);

    void onModuleFocus(int moduleId);
}
