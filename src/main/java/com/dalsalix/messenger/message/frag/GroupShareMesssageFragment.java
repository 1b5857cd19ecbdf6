/*
 * Renders a group-invitation share card showing the group's name and avatar with an invite
 * sentence, and opens the join screen on tap. bindView fills the left or right layout and stores
 * the packet on the content view. onClick reads the packet back and passes the group jid, name,
 * image and a description to JoinGroupAct. Names come from the user-info cache, with resolveName
 * as the fallback.
 */
package com.dalsalix.messenger.message.frag;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalsalix.messenger.message.MessageListFragment;
import com.dalsalix.messenger.message.MessageFragmentRegistry;
import com.dalsalix.messenger.message.MessageRenderer;
import com.dalsalix.messenger.ui.group.JoinGroupAct;
import com.dalsalix.messenger.widget.CircleImageView;

import unnamed.ChatMessage;
import unnamed.ClientSession;
import unnamed.ContactUtils;
import unnamed.DisplayOptions;
import unnamed.ImageLoader;
import unnamed.ResourceIds;
import unnamed.UserInfo2;
import unnamed.UserInfoCache;

public class GroupShareMesssageFragment extends MessageFragment implements MessageRenderer {
    @Override
    public String getType() {
        return "event/groupShare";
    }

    @Override
    public View createView(ChatMessage packet, int position) {
        View retVal = null;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Position 1 inflates the left layout and 2 the right; any other position returns null.
        if (position == 1) {
            retVal = inflater.inflate(ResourceIds.layout.chat_message_groupshare_left, null);
        } else if (position == 2) {
            retVal = inflater.inflate(ResourceIds.layout.chat_message_groupshare_right, null);
        }
        return retVal;
    }

    @Override
    public void bindView(View view, ChatMessage packet, int position) {
        super.bindPeerInfo(view, packet, position);
        CircleImageView iv_image_url = (CircleImageView) view.findViewById(ResourceIds.id.iv_image_url);
        TextView tv_image_title = (TextView) view.findViewById(ResourceIds.id.tv_image_title);
        TextView tv_iamge_summary = (TextView) view.findViewById(ResourceIds.id.tv_iamge_summary);

        tv_image_title.setText("群聊邀请");
        // The chat peer from chatId is shown as the inviter on the left card and as the invitee on
        // the right card.
        String who = getUserDisplayName(packet.chatId);
        if (position == 1) {
            // Left cards read "<name> 邀请你加入群聊 <group>", and right cards read "你邀请 <name> 加入群聊
            // <group>".
            tv_iamge_summary.setText(who + " 邀请你加入群聊 " + packet.getGroupActionBody().getGroup().getName());
        } else if (position == 2) {
            tv_iamge_summary.setText("你邀请 " + who + " 加入群聊 " + packet.getGroupActionBody().getGroup().getName());
        }

        // With no big avatar the stock group icon is used; otherwise the URL loads, with the
        // loading drawable shown both while loading and on failure.
        if (TextUtils.isEmpty(packet.getGroupActionBody().getGroup().getBigAvatar())) {
            iv_image_url.setImageResource(ResourceIds.drawable.ic_groupchat_holo);
        } else {
            DisplayOptions options = new DisplayOptions.Builder()
                    .showImageOnLoading(MessageFragmentRegistry.isGroupChat(packet) ? ResourceIds.drawable.bg_message_picture_loading : ResourceIds.drawable.bg_message_picture_loading)
                    .showImageOnFail(MessageFragmentRegistry.isGroupChat(packet) ? ResourceIds.drawable.bg_message_picture_loading : ResourceIds.drawable.bg_message_picture_loading)
                    .build();
            ImageLoader.getInstance().displayImage(packet.getGroupActionBody().getGroup().getBigAvatar(), iv_image_url, options);
        }

        View contentView = view.findViewById(ResourceIds.id.content);
        contentView.setTag(ResourceIds.id.position, packet.status);
        contentView.setTag(ResourceIds.id.packet, packet);
        contentView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds.id.content) {
            Fragment uiComponent = getFragmentManager().findFragmentById(ResourceIds.id.list);
            if (uiComponent instanceof MessageListFragment) {
                final ChatMessage packet = (ChatMessage) v.getTag(ResourceIds.id.packet);
                String groupJid = packet.getGroupActionBody().getJid();
                packet.getGroupActionBody().getShareToken();
                String groupName = packet.getGroupActionBody().getGroup().getName();
                // Prefers the small avatar, then the big one, and passes "" when both are empty.
                String groupImg = TextUtils.isEmpty(packet.getGroupActionBody().getGroup().getSmallAvatar()) ?
                        TextUtils.isEmpty(packet.getGroupActionBody().getGroup().getBigAvatar()) ? "" : packet.getGroupActionBody().getGroup().getBigAvatar()
                        : packet.getGroupActionBody().getGroup().getSmallAvatar();

                // fromNative is always true here, and JoinGroupAct has to read these extras under
                // the same key strings.
                Intent intent = new Intent(getActivity(), JoinGroupAct.class).putExtra("fromNative", true).
                        putExtra("groupJid", groupJid).putExtra("groupName", groupName).putExtra("groupImg", groupImg);
                // The description's name comes straight from getUserInfo(chatId).name, without the
                // "你" substitution or resolveName fallback used on the card.
                UserInfo2 userInfo = UserInfoCache.getInstance().getUserInfo(packet.chatId);
                // When the sender is the current user, the description says the current user
                // invited the peer; otherwise it says the peer invited the current user.
                if (packet.packetBuilder.getSrcid().equals(ClientSession.rootNode.currentUser.userBuilder.getJid())) {
                    intent.putExtra("groupDescription", "你邀请" + userInfo.name + "加入群聊");
                } else {
                    intent.putExtra("groupDescription", userInfo.name + "邀请你加入群聊");
                }
                startActivity(intent);
            }
        }
    }

    /**
     * Returns null for an empty jid and "你" for the current user; otherwise it returns the cached
     * display name, or resolveName's result when the cache has none. Unlike the group-event
     * version, it records no pending jids.
     */
    private String getUserDisplayName(String jid) {
        String displayName = null;
        if (!TextUtils.isEmpty(jid)) {
            if (ClientSession.rootNode.currentUser.userBuilder.getJid().equals(jid)) {
                displayName = "你";
            } else {
                displayName = UserInfoCache.getInstance().getDisplayName(jid);
                if (TextUtils.isEmpty(displayName)) {
                    displayName = UserInfoCache.getInstance().resolveName(jid, false);
                }
            }
        }
        return displayName;
    }

}
