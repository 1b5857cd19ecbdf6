/*
 * Answers are written straight into the VotePlayerQuestion and VotePlayerAnswer objects. Each
 * answer redraws the list and then reports the question's index and the group to the listener.
 * Each getView call builds a new row, so nothing from a recycled row carries over. The keyboard
 * height the host sets is handed to the completion popup each time it opens.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gensee.vote.VotePlayerAnswer;
import com.gensee.vote.VotePlayerGroup;
import com.gensee.vote.VotePlayerQuestion;

import gensee.widget.CompletionPopup;

import java.util.ArrayList;
import java.util.List;

/**
 * The questions of a vote, a row each. A choice question lists its answers ("multi" lets several
 * be chosen, other types one); a "text" question is answered in a popup above the keyboard. Once
 * the group is submitted nothing can change and each choice question shows its correct answers.
 */
public class VoteQuestionAdapter extends BaseAdapter {
    private Context context;
    private List<VotePlayerQuestion> questions;
    private VotePlayerGroup group;
    private QuestionChangeListener listener;
    private int keyboardHeight;
    /**
     * One popup is shared by every text row.
     */
    private CompletionPopup completionPopup = new CompletionPopup();

    public VoteQuestionAdapter(Context context, List<VotePlayerQuestion> questions, VotePlayerGroup group, QuestionChangeListener listener) {
        this.context = context;
        // A null list becomes an empty one, so getCount gives 0 instead of throwing.
        this.questions = questions == null ? new ArrayList<VotePlayerQuestion>() : questions;
        this.group = group;
        this.listener = listener;
    }

    public VotePlayerGroup getGroup() {
        return group;
    }

    /**
     * The new group's submitted state shows only when rows are next drawn.
     */
    public void setGroup(VotePlayerGroup group) {
        this.group = group;
    }

    public List<VotePlayerQuestion> getQuestions() {
        return questions;
    }

    public void setKeyboardHeight(int keyboardHeight) {
        this.keyboardHeight = keyboardHeight;
    }

    /**
     * After a reset, popups open with a height of 0.
     */
    public void resetKeyboardHeight() {
        keyboardHeight = 0;
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final VotePlayerQuestion question = questions.get(position);
        // For example, the third of five questions shows "3/5".
        final String grade = (position + 1) + "/" + questions.size();
        // A null group counts as not submitted, so every row stays editable.
        boolean submitted = group != null && group.isVoteSubmmit();

        if ("text".equals(question.getM_strType())) {
            View view = View.inflate(context, AppResources.Layouts.item_vote_completion, null);
            ((TextView) view.findViewById(AppResources.Ids.vote_completion_question)).setText(question.getM_strText());
            ((TextView) view.findViewById(AppResources.Ids.vote_completion_grade)).setText(grade);
            final TextView answerText = (TextView) view.findViewById(AppResources.Ids.item_completion_et);
            answerText.setText(question.getM_strAnswer());
            // A disabled field takes no clicks, so after submitting the popup cannot open.
            answerText.setEnabled(!submitted);
            answerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is prefilled from the question's stored answer, not from the text
                    // shown in the field.
                    completionPopup.show(context, grade, question.getM_strText(), question.getM_strAnswer(), keyboardHeight, answerText,
                            new CompletionPopup.InputCallback() {
                                @Override
                                public void onConfirm(String answer) {
                                    // The answer goes into the question, and the redraw in
                                    // onAnswered rebuilds this row showing it.
                                    question.setM_strAnswer(answer);
                                    onAnswered(position);
                                }
                            });
                }
            });
            return view;
        }

        View view = View.inflate(context, AppResources.Layouts.item_vote_choose_option, null);
        ((TextView) view.findViewById(AppResources.Ids.vote_single_question)).setText(question.getM_strText());
        ((TextView) view.findViewById(AppResources.Ids.vote_single_grade)).setText(grade);
        LinearLayout optionLayout = (LinearLayout) view.findViewById(AppResources.Ids.rl_vote_choose);
        StringBuilder correct = new StringBuilder();
        for (final VotePlayerAnswer answer : question.getM_answers()) {
            View option = View.inflate(context, AppResources.Layouts.item_choose_option, null);
            ((TextView) option.findViewById(AppResources.Ids.tv_option_question)).setText(answer.getM_strText());
            // The mark comes from the answer's own chosen flag, so it follows the model after each
            // redraw.
            option.findViewById(AppResources.Ids.iv_radiobutton).setSelected(answer.isM_bChoose());
            // Once submitted, the options take no clicks, so choose cannot change the answers.
            option.setEnabled(!submitted);
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(question, answer);
                    onAnswered(position);
                }
            });
            optionLayout.addView(option);
            // Correct texts are joined with spaces; with "A" and "C" correct the line reads
            // "正确答案：A C" once trimmed.
            if (answer.isM_bCorrect()) {
                correct.append(answer.getM_strText()).append(' ');
            }
        }
        TextView answerText = (TextView) view.findViewById(AppResources.Ids.tv_single_answer);
        // The line is always built but stays hidden until the group is submitted.
        answerText.setVisibility(submitted ? View.VISIBLE : View.GONE);
        answerText.setText("正确答案：" + correct.toString().trim());
        return view;
    }

    private void choose(VotePlayerQuestion question, VotePlayerAnswer chosen) {
        if ("multi".equals(question.getM_strType())) {
            // Multi-choice toggles only the tapped answer, so a second tap clears it.
            chosen.setM_bChoose(!chosen.isM_bChoose());
        } else {
            for (VotePlayerAnswer answer : question.getM_answers()) {
                // Any other type compares by identity, selecting the tapped answer and clearing
                // the rest; tapping the selected one again keeps it selected.
                answer.setM_bChoose(answer == chosen);
            }
        }
    }

    private void onAnswered(int position) {
        // The list is redrawn before the listener hears of the change; the group passed on may be
        // null.
        notifyDataSetChanged();
        if (listener != null) {
            listener.onQuestionChange(position, group);
        }
    }

    /**
     * Told which question changed and given the adapter's current group.
     */
    public interface QuestionChangeListener {
        void onQuestionChange(int index, VotePlayerGroup group);
    }
}
