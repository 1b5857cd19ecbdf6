/*
 * Dialog that shows a vote group from the player, lets the user answer, submits the answers and
 * then shows how many were wrong. onVotePublish skips a group whose id matches the one in
 * PublishStateStore; otherwise it calls showVoteGroup. showVoteGroup notifies the submit listener,
 * shows the dialog on the UI thread, sizes the list and fills VoteQuestionAdapter with the group's
 * questions. The submit button checks that the answers are complete, calls player.voteSubmit, sets
 * the group's submitted flag and passes the group through showVoteGroup again. While shown, the
 * dialog watches global layout and passes an estimated keyboard height to the adapter.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.gensee.player.Player;
import com.gensee.vote.OnVoteListener;
import com.gensee.vote.VotePlayerAnswer;
import com.gensee.vote.VotePlayerGroup;
import com.gensee.vote.VotePlayerQuestion;

import com.dalsalix.messenger.utils.ToastAlone;

import gensee.player.GenseePlayerActivity;

public class VoteDialog extends Dialog implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, OnVoteListener {
    private Player player;
    private ListView questionList;
    private TextView promptText, stateText;
    private VoteQuestionAdapter questionAdapter;
    private Button submitButton;
    private OnSubmitListener submitListener;
    /**
     * Must be an Activity: showVoteGroup and onGlobalLayout cast it for runOnUiThread, orientation
     * and window access.
     */
    private Context context;

    public VoteDialog(Context context, Player player, OnSubmitListener listener, int theme) {
        super(context, theme);
        this.player = player;
        this.submitListener = listener;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layouts.rt_dialog_qa);
        // Runs after setContentView, because findViewById returns null before a content view
        // exists.
        initViews();
        setCanceledOnTouchOutside(false);
    }
    private void initViews() {
        questionList = (ListView) findViewById(AppResources.Ids.lv_qa);
        submitButton = (Button) findViewById(AppResources.Ids.rt_chat_send);
        promptText = (TextView) findViewById(AppResources.Ids.tv_question_prompt);
        stateText = (TextView) findViewById(AppResources.Ids.tv_votegroup_state);
        findViewById(AppResources.Ids.iv_close_dialog).setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // The adapter starts without a group or questions, and showVoteGroup supplies both. The
        // change listener shows a 1-based position: index 0 in a group of 5 questions reads as
        // question 1 of 5.
        questionAdapter = new VoteQuestionAdapter(context, null, null, new VoteQuestionAdapter.QuestionChangeListener() {
            @Override
            public void onQuestionChange(int index, VotePlayerGroup group) {
                promptText.setText("当前第 " + (index + 1) + " 题 共 " + group.getM_questions().size() + " 题");
            }
        });
        questionList.setAdapter(questionAdapter);
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.Ids.iv_close_dialog) {
            dismiss();
        } else if (id == AppResources.Ids.rt_chat_send) {
            // A group with isM_bForce set needs haveAllAnswer to pass; other groups only need
            // haveAnswer. If the check fails, a toast appears and nothing is submitted.
            if (player != null) {
                if (questionAdapter.getGroup().isM_bForce()) {
                    if (!questionAdapter.getGroup().haveAllAnswer()) {
                        ToastAlone.showToast(context, "题目未完成");
                        return;
                    }
                } else {
                    if (!questionAdapter.getGroup().haveAnswer()) {
                        ToastAlone.showToast(context, "题目未完成");
                        return;
                    }
                }
                player.voteSubmit(questionAdapter.getGroup());
                questionAdapter.getGroup().setM_bSubmited(true);
                showVoteGroup(questionAdapter.getGroup());
            }
        }
    }
    private void showVoteGroup(final VotePlayerGroup group) {
        if (submitListener != null) {
            submitListener.onSubmit();
        }
        // The submit listener has already been called by this point, even when nothing can be
        // shown.
        if (context == null) {
            return;
        }
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the dialog only if it is hidden, first forcing sensor portrait when
                // screenMode is 2, so a repeat call only updates the content.
                if (!isShowing()) {
                    if (GenseePlayerActivity.screenMode == 2) {
                        ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                    show();
                }
                ViewGroup.LayoutParams lp = questionList.getLayoutParams();
                // A group with exactly one question gets a 172dp list, and any other count gets
                // 250dp.
                if (group.getM_questions().size() == 1) {
                    lp.height = ViewUtils.dp2px(context, 172f);
                } else {
                    lp.height = ViewUtils.dp2px(context, 250f);
                }
                questionList.setLayoutParams(lp);
                if (group.isVoteSubmmit()) {
                    submitButton.setVisibility(View.GONE);
                } else {
                    submitButton.setVisibility(View.VISIBLE);
                    promptText.setText("当前第 1 题 共 " + group.getM_questions().size() + " 题");
                }

                // Counts the questions that isQuestionCorrect rejects. For example, 3 questions
                // with one wrong shows 1 of 3 wrong, and none wrong shows the all-correct text
                // instead.
                if (group.isVoteSubmmit()) {
                    stateText.setText("快来看看成绩吧");
                    int errCnt = 0;
                    for (int i = 0; i < group.getM_questions().size(); i++) {
                        if (!isQuestionCorrect(group.getM_questions().get(i))) {
                            errCnt++;
                        }
                    }
                    if (errCnt == 0) {
                        promptText.setText("全部正确 再接再厉");
                    } else {
                        promptText.setText("错误 " + errCnt + " 题 共 " + group.getM_questions().size() + " 题");
                    }

                } else {
                    stateText.setText("快来试试身手吧");
                }
                // Clears and refills the adapter's own question list rather than replacing it,
                // then notifies the adapter to redraw.
                questionAdapter.setGroup(group);
                questionAdapter.getQuestions().clear();
                questionAdapter.getQuestions().addAll(group.getM_questions());
                questionAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * A question is correct only if every answer's chosen flag equals its correct flag, so
     * choosing a wrong option or missing a right one both fail. A question with no answers counts
     * as correct.
     */
    private boolean isQuestionCorrect(VotePlayerQuestion question) {
        for (int i = 0; i < question.getM_answers().size(); i++) {
            VotePlayerAnswer answer = question.getM_answers().get(i);
            if ((answer.isM_bCorrect() && !answer.isM_bChoose()) || (!answer.isM_bCorrect() && answer.isM_bChoose())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The layout listener is added here and removed in dismiss, so keyboard tracking runs only
     * while the dialog is shown.
     */
    @Override
    public void show() {
        super.show();
        if (questionList != null) {
            questionList.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    /**
     * removeOnGlobalLayoutListener needs API 16 (Jelly Bean), hence the TargetApi annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void dismiss() {
        super.dismiss();
        if (questionList != null) {
            questionList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        // heightDiff is the root view height minus the visible frame height. With a root of 1920,
        // top 60 and bottom 1200, heightDiff is 780, which is above 60 + 20, so 780 goes to the
        // adapter. With bottom 1920, heightDiff is 60, so the keyboard height is reset.
        int heightDiff = ((Activity) context).getWindow().getDecorView().getRootView().getHeight() - r.bottom + r.top;

        if (heightDiff > r.top + 20) {
            // 键盘已经弹出
            if (questionAdapter != null) {
                questionAdapter.setKeyboardHeight(heightDiff);
            }
        } else {
            // 键盘已经收起
            if (questionAdapter != null) {
                questionAdapter.resetKeyboardHeight();
            }
        }
    }

    @Override
    public void onVoteSubmitRet(int i) {
    }

    @Override
    public void onVotePublish(VotePlayerGroup votePlayerGroup) {
        // 与最近一次记录的发布投票组相同时不再显示
        String id=PublishStateStore.getInstance().getLastPublishGroupId();
        // equals returns false for a null stored id, so the group is shown when nothing has been
        // recorded.
        if(!votePlayerGroup.getM_strId().equals(id)) {
            showVoteGroup(votePlayerGroup);
        }
    }

    @Override
    public void onVotePostUrl(String s, long l) {

    }

    @Override
    public void onVotePublishResult(VotePlayerGroup votePlayerGroup) {

    }

    /**
     * Called from showVoteGroup, both when a group is published and after a submit.
     */
    public interface OnSubmitListener {
        public void onSubmit();
    }
}
