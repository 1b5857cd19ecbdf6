/*
 * Maps message content types to tagged fragments so a chat list can hand view creation, binding
 * and touch handling to one fragment per type. initFragments must run first. On a fresh start it
 * adds one fragment per provider plus a fallback under fixed tags; after a restore it rebuilds the
 * type-to-tag map from fragments the FragmentManager already holds. Every lookup goes through
 * findFragment, which falls back to the default-tagged fragment when a type has no registered
 * renderer. Voice-specific calls, source updates and touch dispatch, go to whatever fragment is
 * registered for "audio/amr".
 */
package com.dalsalix.messenger.message.frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;

import com.dalsalix.messenger.message.FragmentFactory;
import com.dalsalix.messenger.message.MessageRenderer;

import java.util.HashMap;
import java.util.List;

import unnamed.ChatMessage;
import unnamed.MotionEventFilter;

public class FragmentRouter {
    private final List<FragmentFactory> providers;

    /**
     * Content type to fragment tag; filled only by registerTag, and the first fragment to claim a
     * type keeps it.
     */
    private final HashMap<String, String> tagByType = new HashMap<String, String>();

    private final FragmentManager fragmentManager;

    private String lastSource;
    private boolean autoPlay;

    public FragmentRouter(List<FragmentFactory> providers, FragmentManager fragmentManager) {
        this.providers = providers;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Hands the chat id on only when the "audio/amr" lookup yields a VoiceMessageFragment; the
     * fallback fragment is ignored.
     */
    public void updateVoiceSource(String jid, boolean showProfile) {
        autoPlay = showProfile;
        lastSource = jid;
        Fragment fragment = findFragment("audio/amr");
        if (fragment instanceof VoiceMessageFragment) {
            ((VoiceMessageFragment) fragment).setVoiceSource(jid, showProfile);
        }
    }


    /**
     * Returns null when neither the registered nor the default fragment renders messages.
     */
    public View createItemView(String contentType, ChatMessage packet, int direction) {
        Fragment fragment = findFragment(contentType);
        View item = null;
        if (fragment instanceof MessageRenderer) {
            item = ((MessageRenderer) fragment).createView(packet, direction);
        }
        return item;
    }

    public void initFragments(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // i counts only providers that produced a fragment, so tags stay contiguous: with
            // three providers where the second returns null, the fragments get tags 0 and 1.
            int i = 0;
            for (FragmentFactory provider : providers) {
                MessageFragment interact = provider.createFragment();
                if (interact != null) {
                    String tag = tagFor(i);
                    transaction.add(interact, tag);
                    registerTag(interact, tag);
                    i++;
                }
            }
            // The fallback is added under the fixed tag that findFragment uses whenever a type is
            // unregistered.
            transaction.add(new UnknownMessageFragment(), "MessageInteract:default");
            if (!transaction.isEmpty()) {
                transaction.commit();
                // Runs the commit now so findFragmentByTag can see the new fragments as soon as
                // this method returns.
                fragmentManager.executePendingTransactions();
            }
        } else {
            // Probes one tag per provider; a tag that was never assigned returns null, which
            // registerTag skips because null fails instanceof.
            final int providerCount = providers.size();
            for (int i = 0; i < providerCount; ++i) {
                String tag = tagFor(i);
                registerTag(fragmentManager.findFragmentByTag(tag), tag);
            }
        }
    }

    private void registerTag(Fragment fragment, String tag) {
        if (fragment instanceof MessageRenderer) {
            String type = ((MessageRenderer) fragment).getType();
            if (!tagByType.containsKey(type)) {
                tagByType.put(type, tag);
            }
        }
    }

    private String tagFor(int index) {
        return "MessageInteract:" + index;
    }

    /**
     * Returns the fragment that owns the type, else the default one; the result is still null if
     * initFragments has not run.
     */
    public Fragment findFragment(String contentType) {
        Fragment fragment;
        String tag = tagByType.get(contentType);
        if (tag == null) {
            fragment = fragmentManager.findFragmentByTag("MessageInteract:default");
        } else {
            fragment = fragmentManager.findFragmentByTag(tag);
            // A tag whose fragment is gone, or no longer renders messages, also falls back to the
            // default.
            if (!(fragment instanceof MessageRenderer)) {
                fragment = fragmentManager.findFragmentByTag("MessageInteract:default");
            }
        }
        return fragment;
    }

    /**
     * Returns false when the voice slot resolves to a fragment that does not filter motion events.
     */
    public boolean dispatchTouch(MotionEvent event) {
        Fragment fragment = findFragment("audio/amr");
        if (fragment instanceof MotionEventFilter) {
            return ((MotionEventFilter) fragment).intercept(event);
        }
        return false;
    }

    public void bindItemView(String contentType, View view, ChatMessage packet, int direction) {
        Fragment fragment = findFragment(contentType);
        if (fragment instanceof MessageRenderer) {
            ((MessageRenderer) fragment).bindView(view, packet, direction);
        }
    }
}
