// Stand-in for the Gensee vote question: a choice question ("single" or "multi") with its answers, or a "text" question answered in words.
package com.gensee.vote;

import java.util.ArrayList;
import java.util.List;

public class VotePlayerQuestion {
    private final List<VotePlayerAnswer> m_answers = new ArrayList<>();
    private String m_strText;
    private String m_strType;
    private String m_strAnswer;

    public List<VotePlayerAnswer> getM_answers() {
        return m_answers;
    }

    public String getM_strText() {
        return m_strText;
    }

    public String getM_strType() {
        return m_strType;
    }

    public String getM_strAnswer() {
        return m_strAnswer;
    }

    public void setM_strAnswer(String answer) {
        this.m_strAnswer = answer;
    }

    boolean isAnswered() {
        if (m_strAnswer != null && !m_strAnswer.isEmpty()) {
            return true;
        }
        for (VotePlayerAnswer answer : m_answers) {
            if (answer.isM_bChoose()) {
                return true;
            }
        }
        return false;
    }
}
