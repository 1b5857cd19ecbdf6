// Stand-in for the Gensee live player: no live video service here, so a join always answers "failed" and nothing is ever played, chatted or voted.
package com.gensee.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gensee.entity.InitParam;
import com.gensee.entity.UserInfo;
import com.gensee.taskret.OnTaskRet;
import com.gensee.view.GSDocViewGx;
import com.gensee.view.GSVideoView;
import com.gensee.vote.OnVoteListener;
import com.gensee.vote.VotePlayerGroup;

public class Player {
    /** The onJoin code for a join that could not connect. */
    static final int JOIN_FAILED = 8;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private UserInfo self;

    /**
     * Listeners and views passed in are dropped, so no events reach them.
     */
    public void setOnChatListener(OnChatListener listener) {
    }

    public void setOnVoteListener(OnVoteListener listener) {
    }

    public void setGSVideoView(GSVideoView view) {
    }

    public void setGSDocViewGx(GSDocViewGx view) {
    }

    public void join(Context context, InitParam param, final OnPlayListener listener) {
        self = new UserInfo(param.getNickName());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onJoin(JOIN_FAILED);
            }
        });
    }

    public UserInfo getSelfInfo() {
        return self;
    }

    public void chatToPublic(String text, String richText, OnTaskRet callback) {
        callback.onTaskRet(false, -1, "not in a room");
    }

    public void voteSubmit(VotePlayerGroup group) {
    }

    public void rollcallAck(int rollcallId) {
    }

    public void leave() {
    }

    public void release(Context context) {
        self = null;
    }
}
