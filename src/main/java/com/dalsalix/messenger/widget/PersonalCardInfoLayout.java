/*
 * Shows the same peer avatar and name as PeerInfoLayout but on a personal-card layout, by
 * overriding only the view lookups; jid handling, events and the group-chat name view are
 * inherited unchanged.
 */
package com.dalsalix.messenger.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.ResourceIds;
import unnamed.Subscribe;
import unnamed.UserInfo2;
import unnamed.VCardEvents;

public class PersonalCardInfoLayout extends PeerInfoLayout {
    public PersonalCardInfoLayout(Context context) {
        super(context);
    }

    public PersonalCardInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PersonalCardInfoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Same caching and missing-child exception as the parent, but looks up the personal-card
     * avatar id.
     */
    @Override
    public ImageView getAvatar() {
        if (avatar == null) {
            avatar = (ImageView) findViewById(ResourceIds.IdRes.personal_card_message_avatar);
        }
        if (avatar == null) {
            throw new IllegalStateException("Must have an ImageView with id avatar");
        }
        return avatar;
    }

    /**
     * Personal-card name view; it may be null, which the inherited code checks for.
     */
    @Override
    public TextView getName() {
        if (name == null) {
            name = (TextView) findViewById(ResourceIds.IdRes.personal_card_message_name);
        }
        return name;
    }
    /**
     * Repeats the parent's jid filter and full refresh unchanged.
     */
    @Override
    @Subscribe
    public void vCardUpdated(VCardEvents.UserEvent event){
        UserInfo2 user = event.user;
        if (user == null || jid == null || !jid.equals(user.jid))
            return;
        doRefreshVCard(user, true);
    }
}
