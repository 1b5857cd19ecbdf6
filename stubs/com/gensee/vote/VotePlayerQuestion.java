// Stand-in for the Gensee vote question.
package com.gensee.vote;

import java.util.ArrayList;
import java.util.List;

public class VotePlayerQuestion {
    private final List<VotePlayerAnswer> m_answers = new ArrayList<>();

    public List<VotePlayerAnswer> getM_answers() {
        return m_answers;
    }
}
