// Stand-in for the Gensee vote answer (one option of a choice question).
package com.gensee.vote;

public class VotePlayerAnswer {
    private boolean m_bCorrect;
    private boolean m_bChoose;
    private String m_strText;

    public boolean isM_bCorrect() {
        return m_bCorrect;
    }

    public boolean isM_bChoose() {
        return m_bChoose;
    }

    public void setM_bChoose(boolean choose) {
        this.m_bChoose = choose;
    }

    public String getM_strText() {
        return m_strText;
    }
}
