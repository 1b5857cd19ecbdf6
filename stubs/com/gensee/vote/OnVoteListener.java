// Stand-in for the Gensee SDK's OnVoteListener: vote events of a live room.
package com.gensee.vote;

public interface OnVoteListener {
    void onVoteSubmitRet(int result);

    void onVotePublish(VotePlayerGroup group);

    void onVotePostUrl(String url, long time);

    void onVotePublishResult(VotePlayerGroup group);
}
