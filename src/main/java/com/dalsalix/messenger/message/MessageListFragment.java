/*
 * Shows one conversation's messages in a pull-to-refresh list, drawing each row's content with the
 * FragmentRouter taken from the host activity. The adapter stores messages newest first and
 * reverses positions, so the oldest message sits at the top and the newest at the bottom. Pulling
 * down loads messages on a worker thread; the results come back through the Handler, which appends
 * them, and a ConversationClearedEvent then restores the scroll position. Bus events matched
 * against conversation.draft insert, remove, reload or redraw messages. Lists loaded or rebuilt
 * from the conversation pass through filterMessages, which drops some body types, but single
 * inserted messages do not. The retry icon on a failed outgoing row calls the host's
 * MessageActionListener.
 */
package com.dalsalix.messenger.message;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalsalix.messenger.message.frag.FragmentRouter;
import com.dalsalix.messenger.message.sendpanel.SendPanel;
import com.dalsalix.messenger.ui.conversation.ConversationHelper;
import com.dalsalix.messenger.ui.conversation.IMEConversationDetailController;
import com.dalsalix.messenger.ui.conversation.IMEConversationMUDetailController;
import com.dalsalix.messenger.utils.DateTimeUtilC;
import com.dalsalix.messenger.utils.NetworkUtilC;
import com.dalsalix.messenger.widget.PullRefreshListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.AppState;
import unnamed.ChatMessage;
import unnamed.ChatMessageBatch;
import unnamed.ClientSession;
import unnamed.ConversationController;
import unnamed.Events;
import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;
import unnamed.Subscribe;
import unnamed.ViewUtils;

public class MessageListFragment extends Fragment {

    /**
     * Created in onViewCreated and null until then, which is why the event handlers check it
     * first.
     */
    private MessageAdapter adapter;
    private PullRefreshListView listView;
    /**
     * Size of the last batch appended by the Handler; UpdateMessagePacketlistEvent selects this
     * row to keep the view where it was.
     */
    private int messageCount;
    /**
     * Set only when the host activity implements MessageActionListener; otherwise it stays null
     * and onClick ignores retry taps.
     */
    private MessageActionListener actionListener;
    /**
     * Its draft is the id each bus handler compares with the event to decide whether the event
     * belongs to this list; its conversation may be null until showMessagePacketList binds one.
     */
    public ConversationHelper conversation = new ConversationHelper();
    public Set<String> conversationIds = new HashSet<String>();
    /**
     * Taken from the host activity in onCreate unless already set; it creates and binds each row's
     * content view.
     */
    FragmentRouter messageRenderer;
    Context context;

    /**
     * Status of the newest message seen by showMessagePacketList; 0 before the first update.
     */
    private int lastMessageId = 0;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment; the loader thread and several bus handlers post here before touching views.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Arrives first in every load result, success or not, to stop the refresh
                // indicator.
                case 100:
                    listView.onRefreshComplete(null);
                    break;
                case 101:
                    // Filtered before appending, because the loaded list goes straight into the
                    // adapter.
                    List<ChatMessage> messages = filterMessages((List<ChatMessage>)msg.obj);

                    // Appending to the newest-first list puts the batch at the oldest end, which
                    // getItem shows at the top. Example: 20 loaded messages become rows 0 to 19,
                    // and selecting row 20 later shows the row that was on top before.
                    messageCount = messages.size();
                    // Appends and notifies at once; the ConversationClearedEvent posted after
                    // this message then restores the scroll position.
                    adapter.messages.addAll(messages);
                    adapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }

        ;
    };

    /**
     * Stores the group flag in the arguments; onCreate reads it to choose the host type, and
     * filterMessages reads it to choose its filter.
     */
    public static MessageListFragment newInstance(boolean isGroupMessage) {
        MessageListFragment ret = new MessageListFragment();
        Bundle args = new Bundle();
        args.putBoolean("isGroup", isGroupMessage);
        ret.setArguments(args);
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        boolean isGroup = false;

        if (getArguments() != null) {
            isGroup = getArguments().getBoolean("isGroup");
        }

        if (messageRenderer == null) {
            // Precondition: the host activity must be an IMEConversationMUDetailController when
            // isGroup is true and an IMEConversationDetailController otherwise; any other host
            // fails this cast.
            if (isGroup) {
                messageRenderer = ((IMEConversationMUDetailController)context).messageManager;
            } else {
                messageRenderer = ((IMEConversationDetailController)context).messageAdapter;
            }
        }

        // Registers for the @Subscribe handlers below; onDestroy unregisters this fragment.
        AppState.getSessionHandle().register(this);
    }

    public PullRefreshListView getListView() {
        return listView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view itself.
        View contentView = inflater.inflate(LayoutRes.frag_message_list, null);
        listView = (PullRefreshListView) contentView.findViewById(IdRes.message_listview);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built only here, so events that arrive earlier find adapter null and are skipped.
        adapter = new MessageAdapter(context);

        if (conversation.conversation != null) {
            // A copy is filtered because filterMessages removes entries in place; the
            // conversation's own list stays unchanged.
            List<ChatMessage> messages = new ArrayList<ChatMessage>(conversation.conversation.messages());
            adapter.messages = filterMessages(messages);
        } else {
            // No conversation is bound yet, so the list starts empty until showMessagePacketList
            // fills it.
            adapter.messages = new ArrayList<ChatMessage>();
        }

        this.listView.setAdapter(adapter);
        this.listView.setCanRefresh(true);
        // Only pull-down refresh is enabled, which is why onLoadMore below is empty.
        this.listView.setCanLoadMore(false);

        this.listView.setPullRefreshListener(new PullRefreshListView.PullRefreshListener() {

            @Override
            public void onRefresh() {
                // Without a network the refresh ends at once, so the indicator does not stay up.
                if (NetworkUtilC.isNetworkAvailable(getActivity())) {
                    loadMessages();
                } else {
                    listView.onRefreshComplete(null);
                }
            }

            @Override
            public void onLoadMore() {

            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger lift, hides the soft keyboard and the send panel's extra panel if that
                // view is a SendPanel.
                if (event.getAction() == MotionEvent.ACTION_UP
                        && getActivity() instanceof FragmentActivity) {
                    ViewUtils.hideSoftInput(getActivity());
                    View bottomPanel = getActivity().findViewById(IdRes.send_panel_bottom);
                    if (bottomPanel instanceof SendPanel) {
                        ((SendPanel) bottomPanel).hideExtraPanel();
                    }
                }
                // Returning false leaves the event to the list, so scrolling and item clicks still
                // work.
                return false;
            }
        });

        if (adapter.getCount() > 0) {

            // Posted so the selection runs after the list has laid out with the new adapter.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    // Select the last row so it will scroll into view...
                    listView.setSelection(listView.getBottom());
                }
            });
        }
    }

    /**
     * Same posted jump as in onViewCreated, for callers outside this fragment.
     */
    public void scrollToBottom() {
        listView.post(new Runnable() {

            @Override
            public void run() {
                listView.setSelection(listView.getBottom());
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MessageActionListener) {
            this.actionListener = (MessageActionListener) activity;
        }
    }

    @Override
    public void onDetach() {
        // Cleared so retry taps after detaching do not reach the old activity.
        this.actionListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration made in onCreate.
        AppState.getSessionHandle().unregister(this);
        super.onDestroy();
    }

    private void loadMessages() {
        // Zeroed first, so a matching ConversationClearedEvent that arrives before the new batch
        // is appended does not scroll; the scroll happens only for a count above zero.
        this.messageCount = 0;
        // conversation.load runs on a new thread, and its callback sends Handler messages instead
        // of touching views.
        new Thread(new Runnable() {

            @Override
            public void run() {
                ConversationController.ListCallback callback = new ConversationController.ListCallback(){
                    @Override
                    public void onList(boolean success, List<ChatMessage> messages) {
                        // Sent whether or not the load succeeded; message 101 and the
                        // ConversationClearedEvent follow only on success.
                        handler.sendEmptyMessage(100);

                        if (success) {
                            Message msg = new Message();
                            msg.what = 101;
                            msg.obj = messages;
                            handler.sendMessage(msg);

                            Events.ConversationClearedEvent ev = new Events.ConversationClearedEvent();
                            // Tagged with this conversation's draft, so only lists for the same
                            // conversation react.
                            ev.otherId = conversation.draft;
                            AppState.getSessionHandle().post(ev);
                        }
                    }
                };

                conversation.load(callback);
            }
        }).start();
    }

    @Subscribe
    public void UpdateMessagePacketlistEvent(Events.ConversationClearedEvent ev) {

        // Events for other conversations are ignored. Selecting row messageCount keeps the
        // previously top row in view after a batch lands above it.
        if (conversation.draft.equals(ev.otherId)) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (messageCount > 0) {
                    listView.setSelection(messageCount);
                }
            }
        }
    }

    @Subscribe
    public void addNewMessagePacketNotify(final Events.MessageUpdatedEvent ev) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skips null messages and messages whose chatId differs from draft.
                if (ev.message != null && conversation.draft.equals(ev.message.chatId)) {

                    if (adapter != null) {
                        // Index 0 is the newest end, which getItem shows as the last row, and the
                        // selection then moves to it. The message is added without checking
                        // whether it is already in the list.
                        adapter.messages.add(0, ev.message);
                        adapter.notifyDataSetChanged();
                        listView.setSelection(adapter.getCount() - 1);
                    }
                }
            }
        });
    }

    @Subscribe
    public void removeMessagePacketNotify(final Events.MessageAddedEvent ev) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ev.message != null && conversation.draft.equals(ev.message.chatId)) {

                    if (adapter != null) {
                        // Removes every entry whose status equals the event message's status, not
                        // only the first match; status is also the row id set in getView.
                        Iterator<ChatMessage> iterator = adapter.messages.iterator();
                        while (iterator.hasNext()) {
                            ChatMessage chatMessage = iterator.next();
                            if (chatMessage.status == ev.message.status) {
                                iterator.remove();
                            }
                        }

                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Subscribe
    public void showMessagePacketList(final Events.MessageListChangedEvent ev) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Binds the conversation lazily, taking the first session whose other id equals
                // draft and checking no later ones.
                if (conversation.conversation == null) {
                    for (int i = 0; i < ClientSession.rootNode.getSession().state.sessions.size(); i++) {
                        ChatMessageBatch oneConversation = ClientSession.rootNode.getSession().state.sessions.get(i);
                        if (oneConversation.conversation.getOtherid().equals(conversation.draft)) {
                            conversation.setConversation(oneConversation);
                            break;
                        }
                    }
                }

                if (conversation.conversation != null) {
                    // Copied for the same reason as in onViewCreated: filtering removes entries in
                    // place.
                    List<ChatMessage> messages = new ArrayList<ChatMessage>(conversation.conversation.messages());
                    adapter.messages = filterMessages(messages);
                    adapter.notifyDataSetChanged();

                    // 最新消息的id有变化时滚动到底部
                    if (adapter.messages.size() > 0) {
                        // Index 0 holds the newest message. Example: with lastMessageId 0, a list
                        // whose newest status is 57 scrolls and stores 57; a later update still
                        // topped by 57 leaves the scroll where the user put it.
                        int id = adapter.messages.get(0).status;
                        System.out.println("接收到消息的id=====" + id + "   =======   lastdbid===" + lastMessageId);
                        if (id != lastMessageId) {
                            listView.setSelection(adapter.getCount() - 1);
                        }
                        lastMessageId = id;

                    }
                }
            }


        });
    }

    /**
     * 过滤需要显示的消息列表
     *
     * @param messages 所有消息
     */
    private List<ChatMessage> filterMessages(List<ChatMessage> messages) {
        // Edits the given list in place and returns it; a null list yields a new empty list.
        if (messages != null) {
            // 非群聊且对方是系统群通知账号时，只保留类型为 11 的消息
            boolean isGroup = getArguments().getBoolean("isGroup");
            // The cast to IMEConversationDetailController is evaluated only for one-to-one lists,
            // because && short-circuits when isGroup is true.
            if (!isGroup && "system.group@chatapp.example".equals(((IMEConversationDetailController) context).jid)) {
                Iterator<ChatMessage> iterator = messages.iterator();
                while (iterator.hasNext()) {
                    ChatMessage chatMessage = iterator.next();
                    int bodytype = chatMessage.packetBuilder.getBodytype();
                    if (bodytype != 11) {
                        iterator.remove();
                    }
                }
            }

            // This pass runs for every conversation; in the system-group case only type 11 is
            // left, which no case below matches, so nothing more is removed.
            Iterator<ChatMessage> iterator = messages.iterator();
            while (iterator.hasNext()) {
                ChatMessage chatMessage = iterator.next();
                boolean remove = false;
                switch (chatMessage.packetBuilder.getBodytype()) {
                    case 405:
                    case 406:
                    case 407:
                    case 408:
                    case 418:
                    case 419:
                        remove = true;
                        break;
                    // A 413 message is shown only once its sendState is Normal; while Sending or
                    // Failed it is removed, and it appears on a later reload after turning Normal.
                    case 413:
                        if (chatMessage.sendState != ChatMessage.SendState.IMEMessagePacketNormal) {
                            remove = true;
                        }
                        break;
                    default:
                        break;
                }

                if (remove) {
                    iterator.remove();
                }
            }


        }

        return messages == null ? new ArrayList<ChatMessage>() : messages;

    }

    @Subscribe
    public void messageStatusChange(final Events.UserChangedEvent event) {
        // MessageSendCallback posts this event with the destination id after each send-state
        // change, so matching lists redraw their progress and failure icons.
        if (conversation.draft.equals(event.jid)) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe
    public void updateMessage(final Events.ReloadEvent ev) {
        // Redraws every row whatever conversation the event concerns.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Filled fresh for each row in getView and never stored as a tag, so it lives only for that
     * call.
     */
    private static final class ViewHolder {

        View contentView;
        ViewGroup contentContainer;
        ImageView avatarView;

        View timeLayout;
        TextView timeText;

        TextView failTipText;
    }

    /**
     * Row adapter over messages stored newest first; it also receives clicks on the failure icon.
     */
    public class MessageAdapter extends BaseAdapter implements View.OnClickListener {

        private final LayoutInflater inflater;

        /**
         * Index 0 is the newest message: new arrivals are inserted at 0 and loaded batches are
         * appended at the end.
         */
        public List<ChatMessage> messages = new ArrayList<ChatMessage>();

        public MessageAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            // Reverses the order: position p reads index size-1-p. Example: with 3 messages,
            // position 0 reads index 2 (the oldest) and position 2 reads index 0 (the newest).
            return messages.get(messages.size() - 1 - position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and replaces the convertView passed in, so each
            // row gets its own content view from messageRenderer.
            ViewHolder viewHolder = new ViewHolder();
            ChatMessage message = (ChatMessage) getItem(position);
            String messageType = MessageFragmentRegistry.getMessageType(message);
            int direction = MessageFragmentRegistry.getDirection(message);
            // 1: 对方的消息（左侧），2: 自己的消息（右侧）
            if (direction == 1) {
                convertView = inflater.inflate(LayoutRes.message_listitem_left, parent, false);
            } else {
                convertView = inflater.inflate(LayoutRes.message_listitem_right, parent, false);
                //can retry
                viewHolder.failTipText = (TextView) convertView.findViewById(IdRes.chat_message_fail_tip_text);

            }
            viewHolder.avatarView = (ImageView) convertView.findViewById(IdRes.avatar);
            viewHolder.timeText = (TextView) convertView.findViewById(IdRes.chat_message_time);
            viewHolder.timeLayout = convertView.findViewById(IdRes.chat_message_time_layout);
            viewHolder.contentContainer = (ViewGroup) convertView.findViewById(IdRes.chat_message_item);

            // If messageRenderer returns null here, nothing is added to the container, and
            // bindItemView below still receives null.
            viewHolder.contentView = messageRenderer.createItemView(messageType,
                    message, direction);
            if (viewHolder.contentView != null) {
                viewHolder.contentContainer.addView(viewHolder.contentView);
            }

            //重发
            long cid = message.status;

            if (direction == 2) {
                ProgressBar progressBar = (ProgressBar) convertView.findViewById(IdRes.sending_message_tips);
                ImageView failView = (ImageView) convertView.findViewById(IdRes.send_message_fail_tips);
                // The icons change only when the layout has both views; a sendState outside the
                // three checked keeps the inflated visibility.
                if (progressBar != null && failView != null) {
                    if (message.sendState == ChatMessage.SendState.IMEMessagePacketNormal) {
                        convertView.findViewById(IdRes.sending_message_tips).setVisibility(View.GONE);  //发送中
                        convertView.findViewById(IdRes.send_message_fail_tips).setVisibility(View.GONE);  //发送失败，需要重发
                    } else if (message.sendState == ChatMessage.SendState.IMEMessagePacketSending) {
                        convertView.findViewById(IdRes.sending_message_tips).setVisibility(View.VISIBLE); //发送中

                        convertView.findViewById(IdRes.send_message_fail_tips).setVisibility(View.GONE); //发送失败，需要重发
                    } else if (message.sendState == ChatMessage.SendState.IMEMessagePacketFailed) {
                        convertView.findViewById(IdRes.sending_message_tips).setVisibility(View.GONE); //发送中

                        convertView.findViewById(IdRes.send_message_fail_tips).setVisibility(View.VISIBLE); //发送失败，需要重发
                    }
                    // The tags let onClick recover the content type and row id without holding the
                    // message.
                    failView.setTag(IdRes.body_type, messageType);
                    failView.setTag(IdRes.row_id, cid);
                    failView.setOnClickListener(this);
                }
            }
            convertView.setTag(IdRes.row_id, cid);

            messageRenderer.bindItemView(messageType,
                    viewHolder.contentView, message, direction);

            long currentTime = 0;
            // A cts of 0 falls back to srccts; the same rule applies to the row above.
            if (message.packetBuilder.getCts() == 0) {
                currentTime = message.packetBuilder.getSrccts();
            } else {
                currentTime = message.packetBuilder.getCts();
            }

            // The first row always shows its time.
            if (position == 0) {
                viewHolder.timeLayout.setVisibility(View.VISIBLE);
                viewHolder.timeText.setText(DateTimeUtilC.formatTimeStamp2DateAndTime(getActivity(), currentTime));
            } else {
                ChatMessage lastMessage = (ChatMessage) getItem(position - 1);

                long lastTime = 0;
                if (lastMessage.packetBuilder.getCts() == 0) {
                    lastTime = lastMessage.packetBuilder.getSrccts();
                } else {
                    lastTime = lastMessage.packetBuilder.getCts();
                }
                long time = (currentTime - lastTime);
                // The header shows when more than 180000 (3 * 60 * 1000) separates this row from
                // the one above. Example: 1000000 above and 1200000 here gives 200000, so the
                // header shows; a gap of 100000 hides it.
                if (time > 3 * 60 * 1000) {
                    viewHolder.timeLayout.setVisibility(View.VISIBLE);
                    viewHolder.timeText.setText(DateTimeUtilC.formatTimeStamp2DateAndTime(getActivity(), currentTime));
                } else {
                    viewHolder.timeLayout.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Only the failure icon is handled, and only while a listener is attached.
            if (v.getId() == IdRes.send_message_fail_tips && actionListener != null) {

                String bodyJsonType = (String) v.getTag(IdRes.body_type);
                long rowId = (Long) v.getTag(IdRes.row_id);
                actionListener.onRetry(rowId, bodyJsonType);
            }

        }

    }

    public interface MessageActionListener {
        /**
         * rowId is the message status stored as the row_id tag; bodyJsonType is the content-type
         * string from getMessageType.
         */
        void onRetry(long rowId, String bodyJsonType);
    }

}
