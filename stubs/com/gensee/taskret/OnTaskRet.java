// Stand-in for the Gensee SDK's OnTaskRet: the answer to one request of a Player.
package com.gensee.taskret;

public interface OnTaskRet {
    void onTaskRet(boolean success, int errorCode, String description);
}
