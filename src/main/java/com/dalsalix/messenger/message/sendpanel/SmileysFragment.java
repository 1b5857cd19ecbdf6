/*
 * Sets up the base emoji keyboard for the standard smileys: delete enabled, the shared
 * SmileyParser instance, 20 items per page laid out in 7 columns.
 */
package com.dalsalix.messenger.message.sendpanel;

import com.dalsalix.messenger.utils.emoji.SmileyParser;

/**
 * Related with emoji smiley keyboard : A keyboard itself.
 */
public class SmileysFragment extends EmojiFragment {
    @Override
    boolean isDeleteEnabled() {
        return true;
    }

    @Override
    SmileyParser getSmileyParser() {
        return SmileyParser.getInstance(getActivity());
    }

    @Override
    int getPageSize() {
        return 20;
    }

    @Override
    int getColumnCount() {
        return 7;
    }
}
