package com.dalsalix.messenger.ui.conversation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsalix.messenger.utils.DateTimeUtilC;
import com.dalsalix.messenger.utils.MsgContentUtil;
import com.dalsalix.messenger.widget.PeerInfoLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import unnamed.AnalyticsFacade;
import unnamed.ChatMessageBatch;
import unnamed.ClientSession;
import unnamed.GroupEvents;
import unnamed.Logger2;
import unnamed.MessageDialog2;
import unnamed.R;
import unnamed.SeqTime;
import unnamed.Subscribe;
import unnamed.VCardEvents;
import unnamed.AppComponents;
import unnamed.EventBus;
import unnamed.Events;

/**
 * List adapter for the conversation list. It registers itself on the event bus when constructed,
 * so it keeps receiving conversation and vCard events for as long as it stays registered.
 */
public class ConversationAdapter extends BaseAdapter {
	private final LayoutInflater inflate;
	/**
	 * Public and mutated in place by updateConversationItem. It is kept sorted by ChatMessageBatch's
	 * natural order after every update.
	 */
	public List<ChatMessageBatch> conversationList = new ArrayList<ChatMessageBatch>();
	private Context context;
	private Handler handler;

	public ConversationAdapter(Context context, Handler iconHandler) {
		this.context = context;
		this.handler = iconHandler;
		inflate = LayoutInflater.from(context);
		EventBus.getInstance().register(this);
	}

	@Override
	public int getCount() {
		return conversationList.size();
	}

	@Override
	public Object getItem(int position) {
		return conversationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so list code that relies on stable item ids cannot tell rows
		// apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled rows carry their ViewHolder in the tag. Every field below must be reset on each
		// bind, or a reused row keeps values from its previous session.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflate.inflate(R.layout.item_conversation, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.avatarView = (ImageView) convertView
					.findViewById(R.id.avatar);
			holder.messageView = (TextView) convertView
					.findViewById(R.id.message);
			holder.timeView = (TextView) convertView.findViewById(R.id.time);
			holder.muteIcon = (ImageView) convertView
					.findViewById(R.id.iv_muted);
			holder.authIcon = (ImageView) convertView.findViewById(R.id.authV);
			holder.noCountView = (TextView) convertView
					.findViewById(R.id.tv_nocount);
			holder.countView = (TextView) convertView.findViewById(R.id.count);
			holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.layout_chat_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The background is set in both branches because recycled rows may have been pinned
		// before. Only a value of exactly 1 counts as pinned.
		final ChatMessageBatch session = (ChatMessageBatch) getItem(position);
		// 置顶设置背景
		if (session.conversation.getFixedtop() == 1) {
			holder.itemLayout.setBackgroundResource(R.drawable.bg_list_ime_top);
		} else {
			holder.itemLayout.setBackgroundResource(R.drawable.bg_list_ime);
		}

		((PeerInfoLayout) convertView).setJid(
				session.conversation.getOtherid(), session.isGroup());
		// A timestamp of 0 means no time is shown. The text is cleared explicitly so a recycled
		// row does not keep an old time.
		if (session.timestamp == 0) {
			holder.timeView.setText("");
		} else {
			holder.timeView.setText(DateTimeUtilC.fromatTimeStamp2Date(context,
					session.timestamp));
		}

		if ("10000000000@chatapp.example"
				.equals(session.conversation.getOtherid())) {
			holder.authIcon.setVisibility(View.VISIBLE);
		} else {
			holder.authIcon.setVisibility(View.GONE);
		}

		// The official channel row shows a fixed description instead of its last message.
		if (session.conversation
				.getOtherid()
				.equals("authority#message@chatapp.example")) {
			holder.messageView.setText("示例机构官方消息发布渠道");
		} else {
			MsgContentUtil.getText(session, holder.messageView);
		}

		// The listeners capture this bind's session and position. They are replaced on every bind,
		// so a recycled row never opens a stale conversation.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (session.conversation
						.getOtherid()
						.equals("authority#message@chatapp.example")) {
					AnalyticsFacade.getInstance().logEvent(context,
							"http://portal.im.example/app/index.html?");
				} else {
					// The event is posted before unreadCount is cleared, so subscribers receive
					// the count as it stood at the click.
					SeqTime seqTime = new SeqTime(position, session.unreadCount);
					EventBus.getInstance().post(seqTime);
					session.unreadCount = 0;
					Intent choosenIntent = new Intent();
					if (session.isGroup()) {
						choosenIntent.setClass(context,
								IMEConversationMUDetailController.class);
						choosenIntent.putExtra("toJid",
								session.conversation.getOtherid());
						context.startActivity(choosenIntent);
						Logger2.print("点击0的群组id======="
								+ session.conversation.getOtherid());
					} else {
						choosenIntent.setClass(context,
								IMEConversationDetailController.class);
						choosenIntent.putExtra("toJid",
								session.conversation.getOtherid());
						context.startActivity(choosenIntent);
					}
				}
			}
		});

		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				// These two ids cannot be deleted: a long press on them does nothing.
				if (session.conversation.getOtherid().equals(
						"authority#message@chatapp.example")
						|| session.conversation.getOtherid().equals(
								"edu#pay@chatapp.example")) {
				} else {
					final MessageDialog2.Builder builder = new MessageDialog2.Builder(
							context);
					builder.setMessage("删除会话");

					builder.setPositiveButton("删除",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// 在子线程中删除会话对象
									new Thread(new Runnable() {

										@Override
										public void run() {
											ClientSession.rootNode.getSession().settings.hideSession(context, session.conversation.getOtherid());

										}
									}).start();
									dialog.dismiss();
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					builder.build().show();
				}
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		if (session.unreadCount > 0) {
			holder.countView.setVisibility(View.VISIBLE);
			holder.countView.setText("" + session.unreadCount);
		} else {
			holder.countView.setVisibility(View.GONE);
		}

		// A value of -1 means muted. A muted row hides the numeric badge and shows only the
		// no-count marker when there are unread messages.
		if (session.conversation.getMuted() != -1) {// getMuted() 为 -1 时为免打扰
			holder.muteIcon.setVisibility(View.GONE);
			holder.noCountView.setVisibility(View.GONE);
		} else {
			holder.countView.setVisibility(View.GONE);
			if (session.unreadCount > 0)
				holder.noCountView.setVisibility(View.VISIBLE);
			else
				holder.noCountView.setVisibility(View.GONE);
			holder.muteIcon.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Matches the row by otherid and replaces it in place, or appends it if no row matches. A
	 * "system.group" conversation is only ever removed, never added. Event-bus threading is not
	 * shown here, so the list may be mutated off the UI thread.
	 */
	@Subscribe
	public void updateConversationItem(
			final Events.ConversationUpdatedEvent conversationUpdated) {
		if (conversationUpdated.conversation != null) {
			int index = -1;
			for (int i = 0; i < conversationList.size(); i++) {
				if (conversationList
						.get(i)
						.conversation
						.getOtherid()
						.equals(conversationUpdated.conversation.conversation
								.getOtherid())) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				conversationList.remove(index);
				if (!conversationUpdated.conversation.conversation.getOtherid()
						.equals("system.group@chatapp.example")) {
					conversationList.add(index, conversationUpdated.conversation);
				}
			} else {
				if (!conversationUpdated.conversation.conversation.getOtherid()
						.equals("system.group@chatapp.example")) {
					conversationList.add(conversationUpdated.conversation);
				}
			}
			// Sorting happens after the replace, so the index kept above only preserves the
			// position until the sort. The handler's message 100 is what triggers the UI refresh.
			Collections.sort(conversationList);
			handler.sendEmptyMessage(100);
		}
	}

	@Subscribe
	public void ShowVCardEvent(VCardEvents.UserEvent event){
		Set<String> requestVcardJidList = MsgContentUtil.requestVcardJidList;
		if (event.user!=null && requestVcardJidList!=null && requestVcardJidList.contains(event.user.jid)){
				notifyDataSetChanged ();
			}
		}


	private final static class ViewHolder {
		ImageView avatarView;
		TextView nameView;
		TextView timeView;
		TextView messageView;
		TextView noCountView;
		ImageView muteIcon;
		TextView countView;
		ImageView authIcon;
		RelativeLayout itemLayout;
	}
}
