/*
 * Keeps the emoji keyboard's tab keys as an ordered list, with maps keyed by tab key beside it,
 * and hands keys out by position through getTabs and getTab.
 */
package com.dalsalix.messenger.message.sendpanel;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Related with emoji smiley keyboard : the tabs.
 */
public class EmojiTabs {
    private List<String> tabs = new ArrayList<>();
    private HashMap<String, Integer> indexByKey = new HashMap<>();
    private HashMap<String, Integer> positionByKey = new HashMap<>();
    private HashMap<String, String> titleByKey = new HashMap<>();
    private HashMap<String, Integer> countByKey = new HashMap<>();

    private Context context;

    public EmojiTabs(Context context) {
        this.context = context;
    }

    public List<String> getTabs() {
        return tabs;
    }

    /**
     * id is used as a list position, so it must lie in 0..size-1 or ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public String getTab(int id) {
        return tabs.get(id);
    }
}
