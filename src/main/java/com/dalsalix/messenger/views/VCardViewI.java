/*
 * Shows the round avatar, and optionally the name, of a user or a group identified by a jid. It
 * loads the image through ImageLoader, with a default icon while loading, on failure or when no
 * URL is known. setJid fills the view from cached user or group data. Update events from the
 * session bus refresh the view later when the jid matches. The view registers with that bus when
 * created and again when attached, and unregisters when detached.
 */
package com.dalsalix.messenger.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;
import com.dalsalix.messenger.widget.CircleImageView;

import unnamed.AppState;
import unnamed.ChatMessageBatch;
import unnamed.ClientSession;
import unnamed.DisplayOptions;
import unnamed.GroupEvents;
import unnamed.GroupMemberLoader;
import unnamed.ImageLoader;
import unnamed.ResourceIds;
import unnamed.Subscribe;
import unnamed.UserInfo2;
import unnamed.UserInfoCache;
import unnamed.VCardEvents;

public class VCardViewI extends CircleImageView {

    /**
     * Static, so one size is shared by every instance and used as the decode size for all avatars.
     */
    public static int avatarWidth = 80;
    public static int avatarHeight = 80;

    private String jid;

    public int contactDefaultIcon = ResourceIds.DrawableRes.ic_contact_default;
    public int groupDefaultIcon = ResourceIds.DrawableRes.ic_groupchat_holo;
    /**
     * Chooses between contactDefaultIcon and groupDefaultIcon as the placeholder.
     */
    public boolean isUserIcon = true;
    private TextView tvUserName = null;

    public VCardViewI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        AppState.getSessionHandle().register(this);
    }

    public VCardViewI(Context context, AttributeSet attrs) {
        super(context, attrs);
        AppState.getSessionHandle().register(this);
    }

    public VCardViewI(Context context) {
        super(context);
        AppState.getSessionHandle().register(this);
    }

    /**
     * An empty or null url sets the default icon directly instead of going through the loader.
     */
    public void loadAvatar(String url) {
        if (!TextUtils.isEmpty(url)) {
            DisplayOptions options = new DisplayOptions.Builder()
                    .showImageOnLoading(
                            isUserIcon ? contactDefaultIcon : groupDefaultIcon)
                    .showImageOnFail(
                            isUserIcon ? contactDefaultIcon : groupDefaultIcon)
                    .size(avatarWidth, avatarHeight).build();
            ImageLoader.getInstance().displayImage(url, this, options);
        } else {
            this.setImageResource(isUserIcon ? contactDefaultIcon
                    : groupDefaultIcon);
        }
    }

    /**
     * Must be set before setJid for the name to be filled right away; the update events also fill
     * it later.
     */
    public void setTvUserName(TextView tvUserName) {
        this.tvUserName = tvUserName;
    }

    public void setIsUserIcon(boolean isUserIcon) {
        this.isUserIcon = isUserIcon;
    }

    /**
     * For a non-empty jid this overrides any earlier setIsUserIcon call. An empty jid keeps the
     * current choice and shows its default icon.
     */
    public void setJid(String jid) {
        this.jid = jid;
        String url = null;
        if (!TextUtils.isEmpty(jid)) {
            if (ChatMessageBatch.isGroupJid(jid)) {
                this.isUserIcon = false;
                PIMEGroup.Group group = ClientSession.rootNode.getNetwork().getCachedGroup(jid).detail.getGroup();
                if (group != null) {
                    if (this.tvUserName != null) {
                        this.tvUserName.setText(group.getName());
                    }
                    url = group.getSmallAvatar();
                } else {
                    // With no cached group the default group icon is shown. The loader runs on a
                    // new thread, and a later GroupInfoEvent for this jid fills in the name and
                    // avatar.
                    new Thread(new GroupMemberLoader(jid, null)).start();
                }
            } else {
                this.isUserIcon = true;
                // A user not in the cache leaves url null, so the default contact icon stays until
                // a matching UserEvent arrives.
                UserInfo2 u = UserInfoCache.getInstance().getUserInfo(jid);
                if (u != null) {
                    if (this.tvUserName != null) {
                        this.tvUserName.setText(u.name);
                    }
                    url = u.photoUrl;
                }
            }
        }
        loadAvatar(url);
    }

    public String getJid() {
        return jid;
    }

    @Subscribe
    public void vCardUpdated(VCardEvents.UserEvent e) {
        UserInfo2 u = e.user;
        // Only events for the jid currently set change this view, and nothing happens before
        // setJid.
        if (!TextUtils.isEmpty(jid) && jid.equals(u.jid)) {
            if (this.tvUserName != null) {
                this.tvUserName.setText(u.name);
            }
            loadAvatar(u.photoUrl);
        }
    }

    @Subscribe
    public void groupInfoUpdate(GroupEvents.GroupInfoEvent e) {
        if (!TextUtils.isEmpty(jid) && e.group != null && jid.equals(e.groupJid) ) {
            PIMEGroup.Group group = e.group;
            if (group != null) {
                if (this.tvUserName != null) {
                    this.tvUserName.setText(group.getName());
                }
                loadAvatar(group.getSmallAvatar());
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // The constructors have already registered this view, so this registers it again; any
            // exception from either call here is ignored.
            AppState.getSessionHandle().register(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            AppState.getSessionHandle().unregister(this);
        } catch (Exception e) {
        }
    }
}
