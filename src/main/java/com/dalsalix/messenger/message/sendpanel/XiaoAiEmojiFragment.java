/*
 * Sets up the base emoji keyboard for the second emoji set: delete disabled, the EmojiSmileyParser
 * instance, and pages of 8 items laid out in 4 columns.
 */
package com.dalsalix.messenger.message.sendpanel;

import com.dalsalix.messenger.utils.emoji.EmojiSmileyParser;
import com.dalsalix.messenger.utils.emoji.SmileyParser;

/**
 * Related with emoji smiley keyboard : A keyboard itself.
 */
public class XiaoAiEmojiFragment extends EmojiFragment {
    @Override
    boolean isDeleteEnabled() {
        return false;
    }

    @Override
    SmileyParser getSmileyParser() {
        return EmojiSmileyParser.getInstance(getActivity());
    }

    @Override
    int getPageSize() {
        return 8;
    }

    @Override
    int getColumnCount() {
        return 4;
    }
}
