/*
 * A fragment holding a radio group of tabs that chooses which emoji keyboard fills the smileys
 * layout. Checking the default smileys tab in onViewCreated fires onCheckedChanged, so the first
 * keyboard appears without user input. Each tab change looks the keyboard fragment up by tag,
 * creates it when absent, and replaces the layout's content with it; tabs other than the two fixed
 * ids take their key from EmojiTabs by the checked id.
 */
package com.dalsalix.messenger.message.sendpanel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.dalsalix.messenger.ui.BaseFrag;

import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;

/**
 * Related with emoji smiley keyboard : to hold the smiley keyboards, and work as a switcher.
 */
public class SmileysContainerFragment extends BaseFrag implements RadioGroup.OnCheckedChangeListener {
    private EmojiTabs emojiTabs;

    public static SmileysContainerFragment newInstance() {
        Bundle bundle = new Bundle();
        SmileysContainerFragment fragment = new SmileysContainerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onCreateView and onCheckedChanged use it.
        emojiTabs = new EmojiTabs(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_smileys_container, null);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(IdRes.tab);
        emojiTabs.getTabs();
        // The listener has to be in place before onViewCreated checks the default tab, or the
        // first keyboard would not be shown.
        radioGroup.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RadioGroup tabGroup = (RadioGroup) view.findViewById(IdRes.tab);
        tabGroup.check(IdRes.emoji_smileys);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Uses the manager this fragment belongs to, not a child manager, for both the lookup and
        // the replace.
        FragmentManager fragmentManager = getFragmentManager();

        Fragment f;
        if (checkedId == IdRes.emoji_smileys) {
            f = (SmileysFragment) fragmentManager.findFragmentByTag("emoji_smileys");
            if (f == null) {
                f = new SmileysFragment();
                getFragmentManager().beginTransaction().add(f, "emoji_smileys");
            }
            getFragmentManager().beginTransaction().replace(IdRes.smileys_layout, f).commit();
        } else if (checkedId == IdRes.emoji_a) {
            f = (XiaoAiEmojiFragment) fragmentManager.findFragmentByTag("emoji_xiaoai");
            if (f == null) {
                f = new XiaoAiEmojiFragment();
                getFragmentManager().beginTransaction().add(f, "emoji_xiaoai");
            }
            getFragmentManager().beginTransaction().replace(IdRes.smileys_layout, f).commit();
        } else {
            // checkedId is passed as a list position, so it must fall within the tab list or
            // getTab throws IndexOutOfBoundsException.
            String key = emojiTabs.getTab(checkedId);
            f = (BigSmileysFragment) fragmentManager.findFragmentByTag(key);
            if (f == null) {
                f = BigSmileysFragment.newInstance();
                getFragmentManager().beginTransaction().add(f, key);
            }
            getFragmentManager().beginTransaction().replace(IdRes.smileys_layout, f).commit();
        }
    }
}
