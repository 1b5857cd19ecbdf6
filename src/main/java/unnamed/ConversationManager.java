/*
 * Keeps the ordered list of recent conversations in session.state.sessions, with a parallel list
 * of peer ids in session.state.conversation, and keeps the two aligned index by index on every
 * insert and remove. Incoming messages are routed to a conversation keyed by peer id, which is
 * created at the top when it is missing, and the message is saved. A server sync merges the
 * returned conversations into the local list, loads messages for each one and fires a callback
 * once every load has reported back. Pin, mute and hide flags are set on list entries. Most
 * methods lock on session.state, so session must be set first; getSessions and hideSession read
 * through ClientSession.rootNode instead.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 管理所有最近会话下面的聊天会话
 */
public class ConversationManager {

    /**
     * Static, so it is shared by all instances; dispatchMessage takes it inside the session.state
     * lock around creating or saving a conversation.
     */
    static final Object LOCK = new Object();

    /**
     * Must be non-null before nearly any call, since most methods synchronize on session.state.
     */
    public ConfigBundle session = null;


    /**
     * Counts completed per-conversation loads within one syncConversations run; it is reset at the
     * start of each run.
     */
    private int loadedCount = 0;


    /**
     * 外部调用， 新打开一个对话
     *
     * @param id 会话id
     */
    public ChatMessageBatch openSession(String id) {
        // A new conversation is created even if the id is already listed; insertSession then drops
        // the older entry, so the id ends up once, at the top.
        synchronized (session.state) {
            ChatMessageBatch conv = ConversationController.createConversation(id);
            insertSession(conv, 0);
            return conv;
        }
    }


    /**
     * 单条消息的分发
     *
     * @param msg 消息
     */
    public void dispatchMessage(ChatMessage msg) {
        synchronized (session.state) {
            if (msg != null) {
                // The peer id starts as the source; for a message the current user sent, the
                // destination is the peer instead.
                String sid = msg.packetBuilder.getSrcid();
                if (sid.equals(ClientSession.rootNode.currentUser.userBuilder.getJid())) {
                    sid = msg.packetBuilder.getDstid();
                }
                // Packet type 1 is always keyed by destination, whatever the source.
                if (msg.packetBuilder.getPackettype() == 1) {
                    sid = msg.packetBuilder.getDstid();
                }
                if (StringUtil.isEmpty(sid)) {
                    return;
                }
                int index = findIndex(sid);
                ChatMessageBatch conv;
                synchronized (LOCK) {
                    // A new peer gets a conversation inserted at the top; an existing one keeps
                    // its position and is only made visible again.
                    if (index < 0) {
                        //创建会话
                        conv = ConversationController.createConversation(sid);
                        insertSession(conv, 0);
                        ConversationController controller = new ConversationController();
                        controller.conversation = conv;
                        controller.saveSentMessage(msg);//保存消息
                    } else {
                        conv = this.session.state.sessions.get(index);
                        ConversationController controller = new ConversationController();
                        // A hidden conversation (display 0) is shown again locally and the change
                        // is synced, so a new message brings it back into the list.
                        if (conv.conversation.getDisplay() == 0) {
                            conv.conversation.setDisplay(1);
                            ConversationController.syncConversationDisplay(1, conv.conversation.getOtherid());
                        }
                        controller.conversation = conv;
                        controller.saveSentMessage(msg);//保存消息
                    }
                }
            }
        }
    }

    /**
     * 同步会话
     *
     * @param conversations 总会话列表
     * @param c             全部会话同步完后的回调
     */
    public void syncConversations(List<ChatMessageBatch> conversations, final SendPacketCallback c) {
        synchronized (session.state) {
            // With nothing to sync the method returns without calling the callback.
            if (conversations == null || conversations.size() == 0) {
                return;
            }

            //按照时间排序
            Collections.sort(conversations, new Comparator<ChatMessageBatch>() {
                @Override
                public int compare(ChatMessageBatch o1, ChatMessageBatch o2) {
                    return compareBySyncTime(o1, o2);
                }

                public int compareBySyncTime(ChatMessageBatch o1, ChatMessageBatch o2) {
                    if (o1.conversation.getSyncmsgts() > o2.conversation.getSyncmsgts()) {
                        return 1;
                    } else if (o1.conversation.getSyncmsgts() == o2.conversation.getSyncmsgts()) {
                        return 0;
                    } else {
                        return -1;
                    }
                }


            });

            // updateSessionList scans sessions through findIndex, so the list must exist before
            // the merge.
            if (session.state.sessions == null) {
                session.state.sessions = new ArrayList<ChatMessageBatch>();
            }
            updateSessionList(conversations);

            // Every local session, merged or not, gets its max cts refreshed from the message
            // database.
            for (ChatMessageBatch i : session.state.sessions) {
                i.maxCts = MessagePacketDatabase.getMaxCts(i.conversation.getOtherid());
                i.updatedAt = System.currentTimeMillis();
            }

            AppState.getSessionHandle().post(new Events.SyncStartedEvent());

            loadedCount = 0;
            final int total = conversations.size();
            // After the merge this list holds the local objects wherever a conversation already
            // existed, so the loads below update those same objects.
            for (final ChatMessageBatch conv : conversations) {
                conv.syncPosition = 0;
                conv.syncMarker = "";
                final boolean isGroup = conv.isGroup();

                ChatDatabase.conversationDao.saveConversation(conv);

                final ConversationController controller = new ConversationController();
                controller.conversation = conv;
                controller.loadMoreMessages(isGroup, new ConversationController.ListCallback() {
                    @Override
                    public void onList(boolean success, List<ChatMessage> msgs) {
                        if (success) {
                            //拼接到消息列表前端
                            controller.prependMessages(msgs);
                            AppState.getSessionHandle().post(new Events.MessageListChangedEvent());
                        }
                        // If the database had no messages, the server's uts stands in as the max
                        // cts.
                        if (controller.conversation.maxCts == 0) {
                            controller.conversation.maxCts = controller.conversation.conversation.getUts();
                            controller.conversation.updatedAt = System.currentTimeMillis();
                        }
                        // Completion fires on the total-th callback whether or not it succeeded;
                        // for 3 conversations the first two callbacks raise the count to 1 and 2,
                        // and the third sees 2 == 2 and reports code 100.
                        if (loadedCount == total - 1) {
                            //同步完结
                            AppState.getSessionHandle().post(new Events.SyncStartedEvent());
                            if (c != null) {
                                c.onSendPacketResponse(100, null, null);
                            }
                        } else {
                            loadedCount++;
                        }
                    }
                });
            }
        }
    }

    /**
     * 更新最近联系人会话列表
     *
     * @param conversations 后台返回的最近联系人会话列表
     */
    public List<String> updateSessionList(List<ChatMessageBatch> conversations) {
        // Each server conversation that already exists locally has its uts and syncmsgts copied
        // into the local object, which replaces it in the input list and is removed from its old
        // position. All conversations are then inserted at positions 0..n-1 in input order.
        // Example: local [X, A] and input [A', B] give [A, B, X], with A carrying A''s timestamps.
        // The returned list holds every input id, not only the new ones.
        synchronized (session.state) {
            List<ChatMessageBatch> tempSessions = new ArrayList<ChatMessageBatch>();
            List<ChatMessageBatch> repeatedSessions = new ArrayList<ChatMessageBatch>();
            List<String> insertedJids = new ArrayList<String>();
            int i = 0;
            for (ChatMessageBatch conversation : conversations) {
                int index = findIndex(conversation.conversation.getOtherid());
                if (index >= 0) {
                    //本地
                    ChatMessageBatch cb = session.state.sessions.get(index);
                    //更新服务器时间
                    cb.conversation.setUts(conversation.conversation.getUts());
                    //更新同步时间
                    cb.conversation.setSyncmsgts(conversation.conversation.getSyncmsgts());
                    tempSessions.add(cb);
                    //更新最新的服务器信息
                    conversations.set(i, cb);
                    //本地的删除
                    removeSession(index);
                }
                ++i;
                insertedJids.add(conversation.conversation.getOtherid());
            }
            List<Integer> iterator = new ArrayList<Integer>();
            for (int k = 0; k < conversations.size(); ++k) {
                iterator.add(k);
            }
            //最近的id更新了或者添加了
            insertSessions(conversations, iterator, insertedJids);
            return insertedJids;
        }
    }


    /**
     * 根据id获取会话，如果不存在就新建
     *
     * @param id 用户ID
     */
    public ChatMessageBatch getSession(String id) {
        synchronized (session.state) {
            return openSessionPinned(id, false);
        }
    }

    /**
     * Not locked itself; it relies on callers such as openSessionPinned holding session.state.
     */
    public boolean hasSession(String id){
        for (ChatMessageBatch batch: session.state.sessions) {
            if (batch.conversation.getOtherid().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 打开会话，并且可以指定会话是否需要置顶
     *
     * @param id  会话id
     * @param pin 是否需要置顶
     */
    public ChatMessageBatch openSessionPinned(String id, boolean pin) {
        synchronized (session.state) {
            ChatMessageBatch conv;
            // An existing conversation is returned where it is; pinning only sets fixedtop and
            // updatedAt, without moving it in the list.
            if (hasSession(id)) {
                if (pin) {
                    //置顶会话存在，设置置顶的时间戳
                    int index = findIndex(id);
                    conv = session.state.sessions.get(index);
                    session.state.sessions.get(index).conversation.setFixedtop(1);
                    session.state.sessions.get(index).updatedAt = System.currentTimeMillis();
                } else {//有会话不需要置顶
                    int index = findIndex(id);
                    conv = session.state.sessions.get(index);
                }
            } else {
                //创建会会话
                conv = ConversationController.createConversation(id);
                // A freshly created conversation may already carry fixedtop 1, and it then gets a
                // current updatedAt as if it had been pinned now.
                if (pin || conv.conversation.getFixedtop() == 1) {
                    //置顶
                    conv.conversation.setFixedtop(1);
                    conv.updatedAt = System.currentTimeMillis();
                }
                //保存会话到本地
                insertSession(conv, 0);
            }
            return conv;
        }
    }

    /**
     * 获取一个会话id在会话列表的索引
     *
     * @param id id
     * @return 索引，不存在时为-1
     */
    public int findIndex(String id) {
        // Linear scan by peer id that returns the first match.
        synchronized (session.state) {
            List<ChatMessageBatch> list = session.state.sessions;
            int i = 0;
            for (ChatMessageBatch x : list) {
                if (x.conversation.getOtherid().equals(id)) {
                    return i;
                }
                ++i;
            }
            return -1;
        }
    }

    /**
     * 删除会话
     *
     * @param index 要删除的会话的索引
     */
    public void removeSession(int index) {
        // The same index is removed from both the session list and the id list, which keeps the
        // two aligned; a copy of the id list is rebuilt because the list is only changed through
        // clearJids and addAllJids.
        synchronized (session.state) {
            //删除前数据
            final ChatMessageBatch removed = session.state.sessions.get(index);
            //删除
            session.state.sessions.remove(index);
            final List<String> jids = session.state.conversation.getJidsList();
            //复制副本
            final List<String> copy = new ArrayList<String>(jids);
            //删除
            copy.remove(index);
            session.state.conversation.clearJids();
            session.state.conversation.addAllJids(copy);
        }
    }

    /**
     * 在指定的位置插入会话，如果本地已经有会话就删除
     *
     * @param conv  会话
     * @param index 要插入的位置
     */
    public void insertSession(ChatMessageBatch conv, int index) {

        // Returns without inserting if the session list does not exist yet; openSession still
        // returns the conversation it created, but it is not listed.
        if (conv == null || session.state.sessions == null) {
            return;
        }
        synchronized (session.state) {
            session.state.sessions.add(index, conv);
            int indexx = session.state.conversation.getJidsList().indexOf(conv.conversation.getOtherid());
            // Removes an older copy of the same id. Example: ids [a, b, c] and sessions [A, B, C];
            // inserting B' at 0 gives sessions [B', A, B, C] with indexx 1 and ids [b, a, b, c],
            // then removeSession(2) leaves [B', A, C] and [b, a, c].
            if (indexx != -1 && indexx != index) {
                final List<String> synced = new ArrayList<String>(session.state.conversation.getJidsList());
                synced.add(index, conv.conversation.getOtherid());
                session.state.conversation.clearJids();
                session.state.conversation.addAllJids(synced);
                removeSession(indexx < index ? indexx : indexx + 1);
            } else {
                // Reached when the id is absent or is already at index; the id list is changed
                // only in the absent case.
                if (indexx != index) {
                    //复制副本，插入到指定位置
                    final List<String> jids = session.state.conversation.getJidsList();
                    final List<String> copy = new ArrayList<String>(jids);
                    copy.add(index, conv.conversation.getOtherid());
                    session.state.conversation.clearJids();
                    session.state.conversation.addAllJids(copy);
                }
            }
            ChatDatabase.configDao.notifyFinished();
        }
    }

    /**
     * 插入多个会话到指定的位置
     *
     * @param list  会话列表
     * @param index 要插入的位置列表
     * @param jids  会话id列表
     */
    public void insertSessions(List<ChatMessageBatch> list, List<Integer> index, List<String> jids) {
        // No duplicate check; the three lists must have the same length, and each index must be
        // valid at the moment of its own insert.
        synchronized (session.state) {
            int i = 0;
            for (ChatMessageBatch cb : list) {
                session.state.sessions.add(index.get(i), cb);
                final List<String> j = session.state.conversation.getJidsList();
                final List<String> copy = new ArrayList<String>(j);
                copy.add(index.get(i), jids.get(i));
                session.state.conversation.clearJids();
                session.state.conversation.addAllJids(copy);
                ++i;
            }
        }
    }

    /**
     * 置顶和取消置顶  1/0
     *
     * @param id  会话id
     * @param pin 是否置顶
     */
    public void setPinned(String id, Boolean pin) {
        synchronized (session.state) {
            if (pin) {
                openSessionPinned(id, true);
            } else {
                // Unpinning an id that is not listed does nothing, and updatedAt is left as it
                // was.
                if (session.state.sessions != null) {
                    final int index = findIndex(id);
                    if (index != -1) {
                        session.state.sessions.get(index).conversation.setFixedtop(0);
                    }
                }
            }
        }
    }

    /**
     * 设置消息免打扰
     *
     * @param id 会话id
     * @param b  是否免打扰
     */
    public void setMuted(String id, Boolean b) {
        synchronized (session.state) {
            try {
                final int index = findIndex(id);
                if (index != -1) {
                    //-1为屏蔽 0为未屏蔽
                    session.state.sessions.get(index).conversation.setMuted(b ? -1 : 0);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Works on a copy, so the sort by the entries' natural order does not reorder the stored list.
     */
    public List<ChatMessageBatch> getSessions() {
        List<ChatMessageBatch> list = new ArrayList<ChatMessageBatch>();
        if (ClientSession.rootNode.getSession().state.sessions != null) {
            list.addAll(ClientSession.rootNode.getSession().state.sessions);
        }
        Collections.sort(list);
        return filterVisible(list);
    }

    /**
     * Removes entries with an empty id or display 0, the two fixed system ids and any id
     * containing #hidden; a null input gives a new empty list.
     */
    private List<ChatMessageBatch> filterVisible(List<ChatMessageBatch> list) {
        if (list != null) {
            Iterator<ChatMessageBatch> it = list.iterator();
            while (it.hasNext()) {
                ChatMessageBatch item = it.next();
                if (TextUtils.isEmpty(item.conversation.getOtherid())) {
                    it.remove();
                    continue;
                }
                if (item.conversation.getDisplay() == 0
                        || item.conversation.getOtherid().equals("xm_file_assistant@chatapp.example")
                        || item.conversation.getOtherid().equals("system.group@chatapp.example")
                        || item.conversation.getOtherid().contains("#hidden")) {
                    it.remove();
                    continue;
                }
            }
        }
        return list == null ? new ArrayList<ChatMessageBatch>() : list;
    }

    /**
     * Hides every entry with a matching id without removing it from the list; getSessions then
     * filters it out, and a new message through dispatchMessage shows it again.
     */
    public void hideSession(Context ctx, String id) {
        for (int i = 0; i < ClientSession.rootNode.getSession().state.sessions.size(); ++i) {
            if (ClientSession.rootNode.getSession().state.sessions.get(i).conversation.getOtherid().equals(id)) {
                //0为不显示在最近联系人
                ClientSession.rootNode.getSession().state.sessions.get(i).conversation.setDisplay(0);
                ConversationController.syncConversationDisplay(0, ClientSession.rootNode.getSession().state.sessions.get(i).conversation.getOtherid());
                final ConversationDbHelper dbHelper = new ConversationDbHelper(ctx);
                dbHelper.saveConversation(ClientSession.rootNode.getSession().state.sessions.get(i));
                AppState.getSessionHandle().post(new Events.SyncStartedEvent());
            }
        }
    }

    /**
     * 通知会话列表重新加载
     */
    public void refresh() {
        AppState.getSessionHandle().post(new Events.RefreshEvent());
    }
}
