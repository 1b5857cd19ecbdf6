// Stand-in for the Gensee vote answer.
package com.gensee.vote;

public class VotePlayerAnswer {
    private boolean m_bCorrect;
    private boolean m_bChoose;

    public boolean isM_bCorrect() {
        return m_bCorrect;
    }

    public boolean isM_bChoose() {
        return m_bChoose;
    }
}
