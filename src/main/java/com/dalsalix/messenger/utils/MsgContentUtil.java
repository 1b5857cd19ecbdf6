/*
 * Builds the one-line preview text for a conversation or a single message. The batch overload of
 * getText scans the unread messages for an @-mention of the current user. When it finds one it
 * prepends a red marker; either way it then calls the per-message getText. The per-message
 * overload switches on the body type code. It returns a bracketed label, sender-prefixed text, or
 * a sentence about a group event. Names come from UserInfoCache, the group member table, or the
 * account part of the jid, and many of those lookups also record the jid in the shared static
 * requestVcardJidList set.
 */
package com.dalsalix.messenger.utils;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.ChatDatabase;
import unnamed.ChatMessage;
import unnamed.ChatMessageBatch;
import unnamed.ClientSession;
import unnamed.ContactEntry;
import unnamed.ContactUtils;
import unnamed.UserInfoCache;

public class MsgContentUtil
{
	/**
	 * Shared static set of jids whose names were looked up for group text and group events; as a
	 * HashSet it collapses duplicates and is not synchronized.
	 */
	public static Set<String> requestVcardJidList = new HashSet<String>();

	/**
	 * Treats messages().get(0) as the latest message; a null or empty list, or a null first entry,
	 * clears the view.
	 */
	public static void getText(ChatMessageBatch chatMessage, TextView aContentView)
	{
		if (chatMessage.messages() == null || chatMessage.messages().size() <= 0)
		{
			aContentView.setText("");
			return;
		}

		ChatMessage lastMessage = chatMessage.messages().get(0);
		if (lastMessage == null)
		{
			aContentView.setText("");
			return;
		}
		StringBuffer message = new StringBuffer();
		if (chatMessage.unreadCount > 0)
		{
			// Only the first unreadCount entries, capped at the list size, are checked for a
			// mention; e.g. unreadCount 3 with 5 messages examines indices 0, 1 and 2.
			long remainCount = chatMessage.unreadCount;
			boolean hasAtid = false;
			List<ChatMessage > mscgList = new ArrayList<ChatMessage>();
			// The scan indexes this local copy instead of the batch's own list.
			mscgList.addAll(chatMessage.messages());
			for (int i = 0; i < remainCount; i++)
			{
				if (i < mscgList.size())
				{
					ChatMessage msg =mscgList.get(i);
					// Only text bodies (type 0) carry at-ids; any other type falls through the
					// switch with no effect.
					switch (msg.packetBuilder.getBodytype())
					{
					case 0:
						List<String> atid = msg.getTxtBody().getAtIDsList();
						if (atid != null && atid.size() > 0)
						{
							for (String id : atid)
							{
								if (ClientSession.rootNode.currentUser.userBuilder.getJid().equals(id))
								{
									hasAtid = true;
									break;
								}
							}
							if (hasAtid)
							{
								message.append("[有人@我]");
								// This break leaves only the switch; the hasAtid check below is
								// what ends the outer loop.
								break;
							}
						}
					}
					if (hasAtid)
					{
						break;
					}
				}
				else
				{
					break;
				}
			}

			if (hasAtid)
			{
				// The marker comes first and the list-form preview follows it; the start of the
				// string, where the marker sits, gets an opaque red (ARGB 0xffff0000) foreground
				// span.
				SpannableStringBuilder builder = new SpannableStringBuilder(message.append(getText(lastMessage, false)).toString());
				ForegroundColorSpan span = new ForegroundColorSpan(0xffff0000);
				builder.setSpan(span, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				aContentView.setText(builder);
			}
			else
			{
				aContentView.setText(getText(lastMessage, false));
			}
		}
		else
		{
			aContentView.setText(getText(lastMessage, false));
		}

	}


	/**
	 * Maps one message to its preview by body type; unknown types give the generic new-message
	 * label. contactThat selects the conversation-list form, in which group text is prefixed with
	 * a sender name from UserInfoCache or the jid and a URL notice shrinks to that generic label.
	 */
	public static String getText(ChatMessage chatMessage, boolean contactThat)
	{

		String text = "";
		switch (chatMessage.packetBuilder.getBodytype())
		{
			case 0:
				// Group text: with contactThat the name comes from UserInfoCache or the jid's
				// account part; without it, the group member row's email field is tried first.
				if (isGroupChat(chatMessage))
				{
					if (contactThat)
					{
						List<String> atid = chatMessage.getTxtBody().getAtIDsList();
						if (atid != null && atid.size() > 0)
						{

							boolean hasAtid = false;
							for (String id : atid)
							{
								if (ClientSession.rootNode.currentUser.userBuilder.getJid().equals(id))
								{
									hasAtid = true;
									break;
								}
							}

							// A mention of the current user replaces the body with a sentence
							// saying the sender mentioned you in the group chat.
							if (hasAtid)
							{
								String displayName = UserInfoCache.getInstance().getDisplayName(chatMessage.packetBuilder.getSrcid());
								if (TextUtils.isEmpty(displayName))
								{
									displayName = ContactUtils.jidToAccount(chatMessage.packetBuilder.getSrcid());
								}
								text = displayName + "在群聊中@了你";
							}
							else
							{

								String msg = UserInfoCache.getInstance().getDisplayName(chatMessage.packetBuilder.getSrcid());
								if (TextUtils.isEmpty(msg))
								{
									// call treats it.
									msg = ContactUtils.jidToAccount(chatMessage.packetBuilder.getSrcid()) + "：" + chatMessage.getTxtBody().getText();
								}
								else
								{
									msg = msg + "：" + chatMessage.getTxtBody().getText();
								}
								// Returns at once, so the break below is reached only in the
								// mention case.
								return msg;
							}
							break;
						}
						// Reached when the at-id list is null or empty; the result is name,
						// full-width colon, then the text, e.g. "name：hi".
						String msg = UserInfoCache.getInstance().getDisplayName(chatMessage.packetBuilder.getSrcid());
						if (TextUtils.isEmpty(msg))
						{
							msg = ContactUtils.jidToAccount(chatMessage.packetBuilder.getSrcid()) + "：" + chatMessage.getTxtBody().getText();
						}
						else
						{
							msg = msg + "：" + chatMessage.getTxtBody().getText();
						}
						text = msg;
						break;
					}
					// Without contactThat the member row's email is used when set; each fallback
					// below also queues the sender jid in requestVcardJidList.
					ContactEntry member = ChatDatabase.groupNoticeDao.getGroupMember(chatMessage.chatId, chatMessage.packetBuilder.getSrcid());
					if (member != null)
					{
						if (!TextUtils.isEmpty(member.email))
						{
							text = member.email + "：" + chatMessage.getTxtBody().getText();
						}
						else
						{
							String msg = UserInfoCache.getInstance().getDisplayName(chatMessage.packetBuilder.getSrcid());
							requestVcardJidList.add(chatMessage.packetBuilder.getSrcid());
							if (!TextUtils.isEmpty(msg))
							{
								text = msg + "：" + chatMessage.getTxtBody().getText();
							}
							else
							{
								text = ContactUtils.jidToAccount(chatMessage.packetBuilder.getSrcid()) + "：" + chatMessage.getTxtBody().getText();;
							}

						}
					}
					else
					{
						String msg = UserInfoCache.getInstance().getDisplayName(chatMessage.packetBuilder.getSrcid());
						requestVcardJidList.add(chatMessage.packetBuilder.getSrcid());
						if (!TextUtils.isEmpty(msg))
						{
							text = msg + "：" + chatMessage.getTxtBody().getText();
						}
						else
						{
							text = ContactUtils.jidToAccount(chatMessage.packetBuilder.getSrcid()) + "：" + chatMessage.getTxtBody().getText();
						}
					}
				}
				else
				{
					// One-to-one text shows the body alone, with no sender prefix.
					text = chatMessage.getTxtBody().getText();
				}
				break;
			case 2:
				text = "[图片]";
				break;
			case 8:
				text = "[位置]";
				break;
			// URL notice: the list form gets the generic label, otherwise the notice's response
			// message is shown.
			case 14:
				if (contactThat)
				{
					text = "[新消息]";
				}
				else
				{
					text = chatMessage.getUrlNoticeBody().getResponseMessage();
				}
				break;
			case 3:
				text = chatMessage.getUrlBody().getTitle();
				break;
			case 404:
				// Group creation: an empty creator jid gives the generic label, the current user
				// as creator gives "you created the group chat", and anyone else gives "<name>
				// invited you to join the group chat".
				String create_group_jid = chatMessage.getGroupActionBody().getJid();
				if (TextUtils.isEmpty(create_group_jid))
				{
					text = "[新消息]";
				}
				else
				{
					if (create_group_jid.equals(ClientSession.rootNode.currentUser.userBuilder.getJid()))
					{
						text = "你创建了群聊";
					}
					else
					{
						String nickName_creator = UserInfoCache.getInstance().getDisplayName(create_group_jid);
						requestVcardJidList.add(create_group_jid);
						if (!TextUtils.isEmpty(nickName_creator))
						{
							text = nickName_creator + "邀请你加入群聊";
						}
						else
						{
							text = ContactUtils.jidToAccount(create_group_jid) + "邀请你加入群聊";
						}
					}

				}
				break;
			case 412:
				// Each invited name is appended with a leading comma, so "a" and "b" become
				// ",a,b"; the first comma is stripped below with substring(1), and an empty list
				// leaves no names between the two phrases.
				StringBuffer members = new StringBuffer("");
				if (chatMessage.getGroupActionBody().getJidsList() != null)
				{
					for (String jid : chatMessage.getGroupActionBody().getJidsList())
					{
						String nickName = UserInfoCache.getInstance().getDisplayName(jid);
						requestVcardJidList.add(jid);
						if (!TextUtils.isEmpty(nickName))
						{
							members.append("," + nickName);
						}
						else
						{
							members.append("," + ContactUtils.jidToAccount(jid));
						}
					}
				}
				String nickName_exec = UserInfoCache.getInstance().getDisplayName(chatMessage.packetBuilder.getSrcid());
				requestVcardJidList.add(chatMessage.packetBuilder.getSrcid());
				if (!TextUtils.isEmpty(nickName_exec))
				{
					if (members.toString().startsWith(","))
					{
						text = nickName_exec + "邀请" + members.toString().substring(1) + "加入群聊";
					}
					else
					{
						text = nickName_exec + "邀请" + members.toString() + "加入群聊";
					}

				}
				else
				{
					if (members.toString().startsWith(","))
					{
						text = ContactUtils.jidToAccount(chatMessage.packetBuilder.getSrcid()) + "邀请" + members.toString().substring(1) + "加入群聊";
					}
					else
					{
						text = ContactUtils.jidToAccount(chatMessage.packetBuilder.getSrcid()) + "邀请" + members.toString() + "加入群聊";
					}

				}
				break;
			// Member exit: the sender jid is the member who left, and an empty sender gives the
			// generic label.
			case 403:
				if (TextUtils.isEmpty(chatMessage.packetBuilder.getSrcid()))
				{
					text = "[新消息]";
				}
				else
				{
					String nickName_kick = UserInfoCache.getInstance().getDisplayName(chatMessage.packetBuilder.getSrcid());
					requestVcardJidList.add(chatMessage.packetBuilder.getSrcid());
					if (!TextUtils.isEmpty(nickName_kick))
					{
						text = nickName_kick + "退出了群聊";
					}
					else
					{
						text = ContactUtils.jidToAccount(chatMessage.packetBuilder.getSrcid()) + "退出了群聊";
					}
				}
				break;
			case 417:
				// The dissolution is reported as done by the current user when the sender is
				// empty, equals the current user's jid, or equals the fixed system group jid.
				if (TextUtils.isEmpty(chatMessage.packetBuilder.getSrcid()) || chatMessage.packetBuilder.getSrcid().equals(ClientSession.rootNode.currentUser.userBuilder.getJid())
						|| chatMessage.packetBuilder.getSrcid().equals("system.group@chatapp.example"))
				{
					text = "你解散了群聊";
				}
				else
				{
					String nickName_dismiss = UserInfoCache.getInstance().getDisplayName(chatMessage.packetBuilder.getSrcid());
					requestVcardJidList.add(chatMessage.packetBuilder.getSrcid());
					if (!TextUtils.isEmpty(nickName_dismiss))
					{
						text = nickName_dismiss + "解散了群聊";
					}
					else
					{
						text = ContactUtils.jidToAccount(chatMessage.packetBuilder.getSrcid()) + "解散了群聊";
					}
				}
				break;
			case 1:
				text = "[声音]";
				break;
			case 5:
				text = "[名片]";
				break;
			case 423:
				text = "[分享群]";
				break;
			default:
				text = "[新消息]";
				break;
		}

		return text;
	}

	/**
	 * Returns true only when "muc" occurs in the destination jid after its first character; a
	 * match at index 0 or no match returns false.
	 */
	private static boolean isGroupChat(ChatMessage chatMessage)
	{
		return chatMessage.packetBuilder.getDstid().indexOf("muc") > 0;
	}
}
