// Stand-in for the Gensee vote group (one published vote with its questions).
package com.gensee.vote;

import java.util.ArrayList;
import java.util.List;

public class VotePlayerGroup {
    private final List<VotePlayerQuestion> m_questions = new ArrayList<>();
    private String m_strId;
    private boolean m_bForce;
    private boolean voteSubmmit;

    public List<VotePlayerQuestion> getM_questions() {
        return m_questions;
    }

    public String getM_strId() {
        return m_strId;
    }

    public boolean isM_bForce() {
        return m_bForce;
    }

    public boolean isVoteSubmmit() {
        return voteSubmmit;
    }

    public void setM_bSubmited(boolean submitted) {
        this.voteSubmmit = submitted;
    }

    /** True when every question has an answer. */
    public boolean haveAllAnswer() {
        for (VotePlayerQuestion question : m_questions) {
            if (!question.isAnswered()) {
                return false;
            }
        }
        return true;
    }

    /** True when at least one question has an answer. */
    public boolean haveAnswer() {
        for (VotePlayerQuestion question : m_questions) {
            if (question.isAnswered()) {
                return true;
            }
        }
        return false;
    }
}
