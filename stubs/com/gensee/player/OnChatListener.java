// Stand-in for the Gensee SDK's OnChatListener: chat events of a live room.
package com.gensee.player;

public interface OnChatListener {
    void onChatWithPerson(long participantId, String sender, int type, String timeStr, String content, int sendUserType);

    void onChatWithPublic(long participantId, String sender, int type, String timeStr, String content, int sendUserType);

    void onMute(boolean mute);

    void onRoomMute(boolean mute);

    void onReconnection();

    void onPublish(boolean publish);
}
