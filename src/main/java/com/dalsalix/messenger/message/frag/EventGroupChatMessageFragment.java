/*
 * Turns group-action event packets into one line of system text, chosen by the packet's body type:
 * joins, leaves, invitations, renames, admin changes and dissolution. bindView builds the sentence
 * with member names from the user-info cache. Names not yet cached are fetched through
 * resolveName, and their jids are left in the message list fragment's conversationIds set. When a
 * user-card event for one of those jids arrives on the event bus, ShowVCardEvent posts a reload so
 * the list redraws with the real name. The fragment registers on the bus in onStart and
 * unregisters in onDestroy.
 */
package com.dalsalix.messenger.message.frag;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.message.MessageListFragment;
import com.dalsalix.messenger.message.MessageRenderer;
import com.dalsalix.messenger.ui.conversation.IMEConversationMUDetailController;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.ChatMessage;
import unnamed.ClientSession;
import unnamed.ContactUtils;
import unnamed.Events;
import unnamed.EventBus;
import unnamed.ResourceIds;
import unnamed.Subscribe;
import unnamed.UserInfoCache;
import unnamed.VCardEvents;

public class EventGroupChatMessageFragment extends MessageFragment implements MessageRenderer {

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getInstance().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getInstance().unregister(this);
	}

	@Override
	public String getType() {
		return "event/groupchat";
	}

	@Override
	public View createView(ChatMessage packet, int position) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		return inflater.inflate(ResourceIds.layout.chat_message_event, null);
	}

	@Override
	public void bindView(View view, ChatMessage packet, int position) {
		TextView content = (TextView) view.findViewById(ResourceIds.id.content);
		PIMEMessage.BodyGROUPAction body = packet.getGroupActionBody();

		if (null != body) {
			// The set belongs to the fragment in the list container, so pending names from all
			// bound rows collect in one place; the cast requires that fragment to be a
			// MessageListFragment.
			Set<String> conversationIds = ((MessageListFragment) getActivity().getSupportFragmentManager().findFragmentById(ResourceIds.id.list)).conversationIds;
			// With a fresh local set the rows still render, but pending jids never reach the list
			// fragment, so no reload follows for them.
			if (null == conversationIds) {
				conversationIds = new HashSet<String>();
			}

			StringBuffer sb = new StringBuffer();
			// Unknown body types fall to default and leave the text empty.
			switch (packet.packetBuilder.getBodytype()) {
				case 401: {    //成员加入群聊
					String displayName = getUserDisplayName(body.getJid(), conversationIds);
					if (!TextUtils.isEmpty(displayName)) {
						sb.append(displayName + "加入群聊");
					}
					break;
				}
				case 403: {    //成员退出群聊
					String displayName = getUserDisplayName(body.getJid(), conversationIds);
					if (!TextUtils.isEmpty(displayName)) {
						sb.append(displayName + "退出群聊");
					}
					break;
				}
				case 404: {    //邀请成员加入群聊
					List<String> jids = body.getJidsList();
					if (null != jids) {
						String displayName = getUserDisplayName(body.getJid(), conversationIds);
						if (!TextUtils.isEmpty(displayName)) {
							sb.append(displayName);
						}
						sb.append("邀请");
						// The inviter's own jid is skipped, but i still counts it, so the cut-off
						// at index 2 is by position in the list. For jids [A, B, C, D] invited by
						// X, the text becomes "X邀请A、B、C等加入群聊". With exactly three entries the last
						// name gets "、", which the trim below removes.
						for (int i = 0; i < jids.size(); i++) {
							if (body.getJid().equals(jids.get(i))) {
								continue;
							}
							displayName = getUserDisplayName(jids.get(i), conversationIds);
							if (i == 2) {
								if (jids.size() == 3) {
									sb.append(displayName + "、");
								} else {
									sb.append(displayName + "等");
								}
								break;
							} else {
								sb.append(displayName + "、");
							}
						}
						// Removes the trailing separator left after the last appended name.
						if (sb.toString().endsWith("、")) {
							sb.deleteCharAt(sb.toString().length() - 1);
						}
						sb.append("加入群聊");
					}
					break;
				}
				case 409: {    //群名称更改
					// Rename, class upgrade and avatar change credit the packet sender (srcid)
					// rather than body.getJid().
					String displayName = getUserDisplayName(packet.packetBuilder.getSrcid(), conversationIds);
					if (!TextUtils.isEmpty(displayName)) {
						sb.append(displayName + "修改了群名为" + body.getGroup().getName());
						((IMEConversationMUDetailController) getActivity()).onUpdateTitleGroupName(null);
					}
					break;
				}
				case 414: {    //群设置管理员
					String displayName = getUserDisplayName(body.getJid(), conversationIds);
					if (!TextUtils.isEmpty(displayName)) {
						sb.append(displayName + "已批准成为本群管理员");
					}
					break;
				}
				case 415: {    //群取消管理员
					String displayName = getUserDisplayName(body.getJid(), conversationIds);
					if (!TextUtils.isEmpty(displayName)) {
						sb.append(displayName + "失去管理员权限");
					}
					break;
				}
				case 417: {    //群聊解散
					String displayName = getUserDisplayName(body.getJid(), conversationIds);
					if (!TextUtils.isEmpty(displayName)) {
						sb.append(displayName + "解散此群");
					}
					break;
				}
				case 424: {    //升级为班级群
					String displayName = getUserDisplayName(packet.packetBuilder.getSrcid(), conversationIds);
					if (!TextUtils.isEmpty(displayName)) {
						sb.append(displayName + "把本群升级为班级群");
					}
					break;
				}
				case 419: {    //群头像更改
					String displayName = getUserDisplayName(packet.packetBuilder.getSrcid(), conversationIds);
					if (!TextUtils.isEmpty(displayName)) {
						sb.append(displayName + "修改了群头像");
					}
					break;
				}
				case 421: {    //设置新群主
					String displayName = getUserDisplayName(body.getJid(), conversationIds);
					if (!TextUtils.isEmpty(displayName)) {
						sb.append(displayName + "成为新群主");
					}
					break;
				}
				case 422: {    //成员加入群聊
					String displayName = getUserDisplayName(body.getJid(), conversationIds);
					if (!TextUtils.isEmpty(displayName)) {
						sb.append(displayName + "加入群聊");
					}
					break;
				}
				case 412: {    //发送者邀请成员加入群聊
					// Unlike case 404, the inviter comes from srcid and no list entry is skipped.
					String displayName = getUserDisplayName(packet.packetBuilder.getSrcid(), conversationIds);
					if (!TextUtils.isEmpty(displayName)) {
						sb.append(displayName);
					}
					sb.append("邀请");
					List<String> jids = body.getJidsList();
					if (null != jids) {
						for (int i = 0; i < jids.size(); i++) {
							displayName = getUserDisplayName(jids.get(i), conversationIds);
							if (i == 2) {
								if (jids.size() == 3) {
									sb.append(displayName + "、");
								} else {
									sb.append(displayName + "等");
								}
								break;
							} else {
								sb.append(displayName + "、");
							}
						}
						if (sb.toString().endsWith("、")) {
							sb.deleteCharAt(sb.toString().length() - 1);
						}
						sb.append("加入群聊");
					}
					break;
				}
				case 413: {    //成员被移出群聊
					List<String> jids = body.getJidsList();
					if (null != jids) {
						String jid;
						// The actor is body.getJid() when present, else the sender; the current
						// user is shown as "你".
						if (!TextUtils.isEmpty(body.getJid())) {
							jid = body.getJid();
						} else {
							jid = packet.packetBuilder.getSrcid();
						}
						String cachedName = UserInfoCache.getInstance().getDisplayName(jid);
						// Every jid in this case is added to the set even when a cached name
						// exists, so later card events for them also trigger a reload.
						conversationIds.add(jid);
						String displayName = TextUtils.isEmpty(cachedName) ? UserInfoCache.getInstance().resolveName(jid, false) : cachedName;
						sb.append((ClientSession.rootNode.currentUser.userBuilder.getJid().equals(jid) ? "你" : displayName) + "把");
						for (int i = 0; i < jids.size(); i++) {
							String memberName = UserInfoCache.getInstance().getDisplayName(jids.get(i));
							conversationIds.add(jids.get(i));
							if (TextUtils.isEmpty(memberName)) {
								memberName = UserInfoCache.getInstance().resolveName(jids.get(i), false);
							}
							sb.append(memberName + "、");
						}
						if (sb.toString().endsWith("、")) {
							sb.deleteCharAt(sb.toString().length() - 1);
						}
						sb.append("移出群聊");
					}
					break;
				}
				default:
					break;
			}
			content.setText(sb.toString());
		}
	}

	/**
	 * Returns null for an empty jid, "你" for the current user, and otherwise the cached name or
	 * the result of resolveName. A jid stays in conversationIds only when the cache had no name,
	 * which marks it as waiting for a card update.
	 */
	private String getUserDisplayName(String jid, Set<String> conversationIds) {
		String displayName = null;
		if (!TextUtils.isEmpty(jid)) {
			if (ClientSession.rootNode.currentUser.userBuilder.getJid().equals(jid)) {
				displayName = "你";
			} else {
				conversationIds.add(jid);
				displayName = UserInfoCache.getInstance().getDisplayName(jid);
				if (TextUtils.isEmpty(displayName)) {
					displayName = UserInfoCache.getInstance().resolveName(jid, false);
				} else {
					conversationIds.remove(jid);
				}
			}
		}
		return displayName;
	}

	@Subscribe
	public void ShowVCardEvent(VCardEvents.UserEvent event) {
		Set<String> conversationIds = ((MessageListFragment) getActivity().getSupportFragmentManager().findFragmentById(ResourceIds.id.list)).conversationIds;
		if (null != event.user && null != conversationIds) {
			// Only users whose names were left pending trigger a reload; other card events are
			// ignored.
			if (conversationIds.contains(event.user.jid)) {//刷新昵称
				EventBus.getInstance().post(new Events.ReloadEvent());
			}
		}
	}
}
