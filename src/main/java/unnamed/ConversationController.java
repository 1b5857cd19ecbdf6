/*
 * Keeps one conversation's in-memory message list in step with the local packet database and the
 * messaging server. The list in the conversation field is kept highest server id first: prepends
 * add entries above the head, appends add them at the tail, and merges sort by server id
 * descending. Loads query a range of server ids in the database, work out which ids in that range
 * are absent, ask the server only for those, then merge and re-sort the result by id and by time
 * before it reaches a PageCallback or ListCallback. Database and server replies arrive through
 * listeners, so results come back through callbacks and posted events rather than return values.
 * Most instance methods work on the batch that openConversation installs; the static methods work
 * without it.
 */
package unnamed;

import android.content.Context;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEBasic;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEConversation;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Each instance works on the single batch held in conversation, and database or server replies
 * arriving later mutate that same list, so overlapping loads all write into it.
 */
public class ConversationController {
    /**
     * Replaced by openConversation with a batch from the session list; most instance methods read
     * the peer id and the message list through this field.
     */
    public ChatMessageBatch conversation;

    /**
     * Sets conversation.
     *
     */
    public ConversationController() {
        // Starts with a fresh batch until openConversation swaps in a batch from the session list.
        this.conversation = new ChatMessageBatch();
    }

    /**
     * 创建一个新的会话
     *
     * @param otherId 朋友id
     * @return 新建的会话
     */
    public static ChatMessageBatch createConversation(String otherId) {
        ChatMessageBatch conversation = new ChatMessageBatch();
        // The owner is the signed-in user's jid, so ClientSession.rootNode.currentUser must be set
        // before this static call.
        conversation.conversation.setOwnerid(ClientSession.rootNode.currentUser.userBuilder.getJid());
        conversation.conversation.setOtherid(otherId);
        conversation.conversation.setCts(System.currentTimeMillis());

        // Pinned and muted flags come from the stored room config for this peer: its state becomes
        // fixedtop and its errorCode becomes muted.
        SyncResult syncResult= ChatDatabase.roomConfigDao.queryRoomConfig(otherId);
        conversation.conversation.setFixedtop(syncResult.state);
        conversation.conversation.setMuted(syncResult.errorCode);

        ChatDatabase.conversationDao.refreshConversation(conversation);
        // Display is set to 1 after refreshConversation, so whatever that call changes, the saved
        // row is marked displayed; the same value is then pushed to the server.
        conversation.conversation.setDisplay(1);
        ChatDatabase.conversationDao.saveConversation(conversation);
        syncConversationDisplay(1,otherId);
        return conversation;
    }

    /**
     * 保存消息
     *
     * @param message 消息
     */
    public void saveSentMessage(final ChatMessage message) {
        // Ephemeral packets are neither stored nor announced; everything below runs only for the
        // others.
        if (!message.packetBuilder.getEphemeral()) {
            message.chatId = conversation.conversation.getOtherid();
            message.timestamp = System.currentTimeMillis();
            ChatDatabase.messagePacketDao.savePacket(message);
            conversation.loadTime = System.currentTimeMillis();
            // maxCts falls back to srccts while the packet has no cts yet (cts 0); uts takes the
            // raw cts, which is 0 in that case.
            conversation.maxCts = message.packetBuilder.getCts() == 0 ? message.packetBuilder.getSrccts() : message.packetBuilder.getCts();
            conversation.updatedAt = System.currentTimeMillis();
            conversation.conversation.setUts(message.packetBuilder.getCts());

            // The batch row is written before refresh, and before ConversationChangedEvent goes
            // out.
            ChatDatabase.conversationDao.saveConversation(conversation);
            conversation.refresh();
            Events.ConversationChangedEvent conversationChangedEvent = new Events.ConversationChangedEvent();
            conversationChangedEvent.otherId = conversation.conversation.getOtherid();
            AppState.getSessionHandle().post(conversationChangedEvent);
            // Fills the list from its current head up to this message's server id; a server id of
            // 0, or one not above the head, makes loadMessagesUpTo do nothing.
            loadMessagesUpTo(null, message.packetBuilder.getServerid());
        }
    }

    /**
     * 移除一个消息
     *
     * @param message 消息
     * @return 是否成功移除
     */
    public boolean removeMessage(ChatMessage message) {
        boolean result = false;
        if (message != null) {
            // The position comes from the batch's indexOf; -1 or any index outside the list leaves
            // the list unchanged and returns false.
            int index = conversation.indexOf(message);
            if (index >-1 && index < conversation.messages().size()) {
                conversation.messages().remove(index);
                result = true;
            }
        }
        return result;
    }
    /**
     * 清空消息
     */
    public void clearMessages() {
        // Empties the list object in place, so anything holding the same list sees it empty too.
        if (conversation.messages() != null) {
            conversation.messages().clear();
        }
    }
    /**
     * 加载最新的消息
     *
     *
     */
    public void loadLatestMessages(final PageCallback callback) {
        // beforeMaxServerId holds the head entry's server id and afterMaxServerId the tail
        // entry's; with the list sorted high to low the first is the larger.
        long beforeMaxServerId = getMinServerId();
        long afterMaxServerId = getMaxServerId();
        // Gap filling is skipped when no entry has a server id, when the head has none, or when
        // the head is not above the tail, and a plain load runs instead.
        if (afterMaxServerId == Long.MAX_VALUE ||
                beforeMaxServerId <= 0 ||
                beforeMaxServerId <= afterMaxServerId
                ) {
            loadMessages(callback, false);
            return;
        }
        List<Long> notExistPackets = new ArrayList<>();
        // One flag per id from tail to head inclusive; slot serverId - tail is set when that id is
        // in memory. Example: tail 10, head 14 and ids 14, 12, 10 present set slots 4, 2 and 0,
        // leaving 11 and 13 as missing.
        int size= (int) (beforeMaxServerId-afterMaxServerId+1);
        int[] skip_flags = new int[size];
        for (int index = 0; index < conversation.messages().size(); index++) {
            ChatMessage message = conversation.messages().get(index);
            int serverId = (int) message.packetBuilder.getServerid();
            // Ids of 0 or below and ids above the head are not counted.
            if (serverId <= 0 || serverId > beforeMaxServerId) {
                continue;
            }

            int position = serverId-(int)afterMaxServerId;
            if (position >= 0 && position < size) {
                skip_flags[position] = 1;
            }
        }
        for (int j = 0; j < skip_flags.length; j++) {
            if (skip_flags[j] == 0) {
                notExistPackets.add((long) j + afterMaxServerId);
            }
        }
        // No gaps: nothing to ask the server for.
        if (notExistPackets.size() == 0) {
            loadMessages(callback, false);
            return;
        }
        PIMEMessage.SynPacketReq.Builder req = PIMEMessage.SynPacketReq.newBuilder();
        req.setReqbase(RequestDefaults.baseRequest);
        req.setOtherjid(conversation.conversation.getOtherid());
        req.addAllServerids(notExistPackets);
        ImRequestSender.synPacket(new ImRequestSender.SendCallback() {
            @Override
            public void onResult(boolean result, byte[] data, Object extra) {
                try {
                    // The reply's packets are merged with the whole current list, sorted by server
                    // id and reconciled by time against stored packets, and the result replaces
                    // the batch's packets through setPackets.
                    PageCallback syncCallback = (result2, success, messages) -> {
                        PageCallback saveCallback=new PageCallback(){

                            @Override
                            public void onPage(boolean where, boolean success, List<ChatMessage> messages) {
                                    conversation.setPackets(messages);

                            }
                        };
                        syncMissingPackets(result2,success,messages, saveCallback);
                    };
                    PIMEMessage.GetPacketRsp response = PIMEMessage.GetPacketRsp.parseFrom(data);
                    mergeResponse(true , "success", conversation.messages(), response, null, syncCallback);
                    Events.MessageListChangedEvent messageListChangedEvent = new Events.MessageListChangedEvent();
                    AppState.getSessionHandle().post(messageListChangedEvent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after the reply whether the merge finished or threw, so the caller's
                // callback is reached through loadMessages either way.
                loadMessages(callback, false);
            }
        }, req, conversation);
    }

    /**
     * Pull packets between startId and endId
     */
    public void fetchPackets(long startId, long endId,ListCallback listCallback) {
        // Asks the server for packets between the two server ids; the reply is parsed here and
        // handed to handleFetchResponse, which stores them.
        PIMEMessage.GetPacketReq.Builder req = PIMEMessage.GetPacketReq.newBuilder();
        req.setReqbase(ClientSession.newRequestBase());
        req.setOtherjid(conversation.conversation.getOtherid());
        req.setStartid(startId);
        req.setEndid(endId);
        ImRequestSender.getPacket(new ImRequestSender.SendCallback() {
            @Override
            public void onResult(boolean result, byte[] data, Object extra) {
                try {
                    PIMEMessage.GetPacketRsp response = PIMEMessage.GetPacketRsp.parseFrom(data);
                    // The result flag is passed as true, so success then depends only on the
                    // reply's ret being 0.
                    handleFetchResponse(true , "", response, null, listCallback);
                } catch (Exception e) {
                    // A reply that cannot be parsed reports failure with a null list.
                    e.printStackTrace();
                    listCallback.onList(false, null);

                }
            }
        }, req, conversation);
    }
    /**
     * Turns each packet of a reply into a ChatMessage bound to this conversation, stamps it with
     * the local time, marks it read, saves it to the packet database and returns the list in reply
     * order.
     */
    List<ChatMessage> parsePackets(PIMEMessage.GetPacketRsp response) {
        List<ChatMessage> result = new ArrayList<>();
        if (response != null) {
            List<PIMEMessage.Packet> packets = response.getPacketsList();
            if (packets != null && packets.size() > 0) {
                for (int index = 0; index < packets.size(); index++) {
                    PIMEMessage.Packet packetlite = packets.get(index);
                    ChatMessage message = new ChatMessage();
                    message.packetBuilder.mergeFrom(packetlite);
                    message.timestamp = System.currentTimeMillis();
                    message.room = conversation;
                    message.chatId = conversation.conversation.getOtherid();
                    message.readState = ChatMessage.VoiceReadState.IMEMessageVoicePacketRead;

                    ChatDatabase.messagePacketDao.savePacket(message, null);
                    result.add(message);
                }
            }
            // Refresh and the event happen for any non-null reply, even one with no packets; the
            // event keeps its default empty otherId.
            conversation.refresh();
            AppState.getSessionHandle().post(new Events.ConversationChangedEvent());
        }
        // A null reply gives an empty list, never null.
        return result;
    }
    /**
     * 把获取到的Packets的数据保存起来
     */
    public void handleFetchResponse(boolean result, String msg, PIMEMessage.GetPacketRsp response, Object extra,ListCallback listCallback) {
        // Success needs a true result, a non-null reply and ret 0; anything else reports false
        // with a null list.
        if (result && response != null && response.getRet() == 0) {
            List<ChatMessage> messages = parsePackets(response);
            listCallback.onList(true, messages);
        } else {
            listCallback.onList(false, null);
        }
    }

    /**
     * 从serverId开始获取数据
     *
     * @param serverId 服务id
     * @param callback 回调
     */
    public void fetchMessagesFrom(long serverId, ListCallback callback) {
        // Open-ended range: everything from serverId upward.
        long endId = Long.MAX_VALUE;
        fetchPackets(serverId, endId, new ListCallback() {
            @Override
            public void onList(boolean success, List<ChatMessage> messages) {
                if (success) {
                    if (messages != null && messages.size() > 0) {
                        // The first packet of the reply becomes latestMessage; with no packets the
                        // old value stays.
                        ChatMessage lastMaxChatMessage = messages.get(0);
                        conversation.latestMessage = lastMaxChatMessage;
                    }
                    // The bookkeeping and save run on any successful reply, even an empty one;
                    // maxCts is read back from the packet database, not taken from the reply.
                    conversation.loadTime = System.currentTimeMillis();
                    conversation.maxCts = MessagePacketDatabase.getMaxCts(conversation.conversation.getOtherid());
                    conversation.updatedAt = System.currentTimeMillis();
                    ChatDatabase.conversationDao.saveConversation(conversation);
                    callback.onList(true, messages);
                } else {
                    callback.onList(false, messages);
                }
            }
        });
    }

    /**
     * 加载更多消息
     *
     * @param callback 回调
     */
    public void loadMoreMessages(boolean isFirst, ListCallback callback) {
        // The first load starts from the largest server id stored for this peer, read through a
        // listener; later loads start from the first list entry's id, or -1 when the list is
        // empty.
        if (isFirst) {
            MessagePacketDatabase.LongValueListener onResult = (maxServerId) -> fetchMessagesFrom(maxServerId, callback);
            MessagePacketDatabase.queryMaxServerId(conversation.conversation.getOtherid(),onResult);
        } else {
            long serverId = -1;
            if (conversation.messages() != null && conversation.messages().size() > 0) {
                ChatMessage minServerIdMsg = conversation.messages().get(0);
                serverId = minServerIdMsg.packetBuilder.getServerid();
            }
            fetchMessagesFrom(serverId, callback);
        }
    }

    /**
     * 加载更早的消息
     *
     * @param callback 回调
     */
    public void loadEarlierMessages(ListCallback callback) {
        long maxServerId;
        long startServerId;
        // Empty list: the window is open, from 0 up to Long.MAX_VALUE.
        if (conversation.messages() == null || conversation.messages().size() <= 0) {
            maxServerId = Long.MAX_VALUE;
            startServerId = 0;
        } else {
            maxServerId = Long.MAX_VALUE;
            // Picks a window of up to 20 ids below the last entry that has a server id. Example:
            // that entry has id 105, so maxServerId is 104 and startServerId 84; at id 15 the
            // start clamps to 0. With no such entry the window is 0 to Long.MAX_VALUE.
            for (int i = conversation.messages().size() - 1; i >= 0; i--) {
                ChatMessage message = conversation.messages().get(i);

                if (message.packetBuilder.getServerid() > 0) {
                    maxServerId = message.packetBuilder.getServerid() - 1;
                    break;
                }
            }

            if (maxServerId != Long.MAX_VALUE) {
                startServerId = maxServerId - 20;
                if (startServerId <= 0) {
                    startServerId = 0;
                }
            } else {
                startServerId = 0;
            }
        }
        final long finalStartServerId=startServerId;
        final long finalMaxServerId=maxServerId;
        MessagePacketDatabase.RangeListener onResult = (success, messages, notLoadPacketSeq) -> {
            // Nothing stored locally in the window: the whole window is fetched from the server
            // and appended.
            if (messages == null || messages.size() == 0) {
                fetchAndStore(finalStartServerId, finalMaxServerId, callback);
            } else {
                // 找出本地没有的serverId
                List<Long> seqNotLoadPackets = new ArrayList<>();
                // Walks ids from maxServerId down to startServerId + 1 against the id list the
                // query returned, which must run in descending order: a matching id consumes that
                // entry and is skipped, an id above the next entry is queued, and once the list is
                // used up every remaining id is queued. Example: window 100 to 104 with list [104,
                // 102] queues 103 and 101.
                long curIndex = finalMaxServerId;
                int notLoadcurIndex = 0;
                while (curIndex > finalStartServerId) {
                    do {
                        if (notLoadcurIndex <= notLoadPacketSeq.size() - 1 && notLoadPacketSeq.size() != 0) {
                            int serverId = notLoadPacketSeq.get(notLoadcurIndex).intValue();
                            if (serverId == curIndex) {
                                notLoadcurIndex++;
                            } else if (serverId < curIndex) {
                                seqNotLoadPackets.add(curIndex);
                            } else if (notLoadcurIndex < notLoadPacketSeq.size()) {
                                continue;
                            }
                        } else {
                            seqNotLoadPackets.add(curIndex);
                            break;
                        }
                        break;
                    }
                    while (true);
                    curIndex--;

                }
                // Only queued ids are asked for; the reply is merged with the locally found
                // messages, sorted by server id, reconciled by time, then appended at the tail.
                if (seqNotLoadPackets.size()>0) {
                    PIMEMessage.SynPacketReq.Builder synPacketReq = PIMEMessage.SynPacketReq.newBuilder();
                    synPacketReq.setReqbase(RequestDefaults.baseRequest);
                    synPacketReq.setOtherjid(conversation.conversation.getOtherid());
                    synPacketReq.addAllServerids(seqNotLoadPackets);
                    ImRequestSender.synPacket(new ImRequestSender.SendCallback() {
                        @Override
                        public void onResult(boolean result, byte[] dataBytes, Object extra) {
                            try {
                                PageCallback syncCallback = (result2, success, messages) -> {
                                    PageCallback saveCallback = (result21, success2, messages2) -> {
                                        if (success2) {
                                            appendMessages(messages2);
                                            callback.onList(true, messages2);
                                        } else {
                                            callback.onList(false, null);
                                        }
                                    };
                                    syncMissingPackets(result2,success,messages,saveCallback);
                                };
                                PIMEMessage.GetPacketRsp response = PIMEMessage.GetPacketRsp.parseFrom(dataBytes);
                                mergeResponse(true , "success", messages, response, null, syncCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                                callback.onList(false, null);
                            }

                        }
                    },synPacketReq,conversation);
                    }else {
                    // Window fully stored locally: the found messages are appended with no server
                    // call.
                    appendMessages(messages);
                    callback.onList(true, messages);
                }

            }
        };
        // The local range query runs first; everything above happens in its listener.
        MessagePacketDatabase.queryPacketsInRange(conversation.conversation.getOtherid(),startServerId,maxServerId,onResult);
    }
    /**
     * 加载更多的消息
     * @param startServerId 起始服务id
     * @param endServerId 结束服务id
     * @param callback 回调
     */
    private void fetchAndStore(long startServerId, long endServerId, ListCallback callback) {
        fetchPackets(startServerId, endServerId, new ListCallback() {
            @Override
            public void onList(boolean success, List<ChatMessage> messages) {
                // Same bookkeeping as fetchMessagesFrom, but the fetched packets are also appended
                // at the tail of the list.
                if (success) {
                    if (messages != null && messages.size() > 0) {
                        appendMessages(messages);
                        ChatMessage lastMaxChatMessage = messages.get(0);
                        conversation.latestMessage= lastMaxChatMessage ;
                    }
                    conversation.loadTime = System.currentTimeMillis();
                    conversation.maxCts = MessagePacketDatabase.getMaxCts(conversation.conversation.getOtherid());
                    conversation.updatedAt = System.currentTimeMillis();
                    ChatDatabase.conversationDao.saveConversation(conversation);
                    callback.onList(true, messages);
                } else {
                    callback.onList(false, messages);
                }
            }
        });
    }
    /**
     *
     * @param callback 回调
     */
    public void loadMessages(PageCallback callback, boolean onlyLocal) {
        // loadTime of 0 or below: newer packets are fetched from the server first, then the list
        // is built from the database whatever that fetch reported.
        if (conversation.loadTime <= 0) {
            loadMoreMessages(true, new ListCallback() {

                @Override
                public void onList(boolean success, List<ChatMessage> messages) {
                    PageCallback pageCallback = new PageCallback() {
                        @Override
                        public void onPage(boolean old, boolean success, List<ChatMessage> messages) {
                            if (success) {
                                appendMessages(messages);
                                Events.MessageListChangedEvent changeEvent = new Events.MessageListChangedEvent();
                                AppState.getSessionHandle().post(changeEvent);
                                Events.ConversationUpdatedEvent update = new Events.ConversationUpdatedEvent();
                                update.conversation = conversation;
                                AppState.getSessionHandle().post(update);
                            }
                            if (callback != null) {
                                callback.onPage(old, success, messages);
                            }
                        }
                    };
                    // Runs with onlyLocal true, so it asks for the 20 ids below the tail, or
                    // starts from the database when no entry in memory has a server id.
                    loadRecentMessages(pageCallback, true);
                }
            });
            return;
        }
        // On the first call, messages already in memory are returned as they are, with no query;
        // the list is told, as after a load, since a chat's list may have been built before them.
        if (!conversation.loaded) {
            conversation.loaded = true;
            if (conversation.messages().size() > 0) {
                AppState.getSessionHandle().post(new Events.MessageListChangedEvent());
                if (callback != null) {
                    callback.onPage(false, true, conversation.messages());
                }
                return;
            }
        }
        // Later calls, or a first call with an empty list, load through loadRecentMessages and
        // append what it returns at the tail.
        loadRecentMessages(new PageCallback() {
            @Override
            public void onPage(boolean result, boolean success, List<ChatMessage> messages) {
                if (success) {
                    appendMessages(messages);
                    Events.MessageListChangedEvent changeEvent = new Events.MessageListChangedEvent();
                    AppState.getSessionHandle().post(changeEvent);
                    Events.ConversationUpdatedEvent update = new Events.ConversationUpdatedEvent();
                    update.conversation = conversation;
                    AppState.getSessionHandle().post(update);
                }
                if (callback != null) {
                    callback.onPage(result, success, messages);
                }
            }
        }, onlyLocal);
    }
    /**
     * Inserts from the last item back to index 0, so the given order is kept above the old head.
     * Example: [a, b] onto [c] gives [a, b, c].
     */
    public void prependMessages(List<ChatMessage> messages) {
        if (messages != null) {
            for (int index = messages.size() - 1; index >= 0 ; index--) {
                ChatMessage message = messages.get(index);
                conversation.messages().add(0, message);
            }
        }
    }
    /**
     * Adds at the tail in the given order; a null list is ignored.
     */
    public void appendMessages(List<ChatMessage> messages) {
        if (messages != null) {
            for (ChatMessage message : messages) {
                conversation.messages().add(message);
            }
        }
    }
    /**
     * 加载网络的消息
     */
    public void loadRecentMessages(PageCallback callback, boolean onlyLocal) {
        // The tail entry's id; Long.MAX_VALUE means no entry in memory has a server id yet.
        long maxServerId = getMaxServerId();
        long afterMaxServerId;
        if (maxServerId == Long.MAX_VALUE) {
            // Nothing with a server id in memory: start from the largest id stored for this peer
            // and take that packet's cts (srccts when cts is 0, 0 when no packet is found) as the
            // lower time bound.
            afterMaxServerId = MessagePacketDatabase.getMaxServerId(conversation.conversation.getOtherid());
            ChatMessage message = ChatDatabase.messagePacketDao.getPacketByServerId(conversation.conversation.getOtherid(), afterMaxServerId);
            long startCts = 0;
            if (message != null) {
                if (message.packetBuilder.getCts() == 0) {
                    startCts = message.packetBuilder.getSrccts();
                } else {
                    startCts = message.packetBuilder.getCts();
                }
            }
            // Every stored packet from that time onward is put above the current head before the
            // id-based load below runs.
            List<ChatMessage> messagePackets = MessagePacketDatabase.getPacketsInRange(conversation.conversation.getOtherid(), startCts, Long.MAX_VALUE);
            if (messagePackets != null && messagePackets.size() > 0) {
                prependMessages(messagePackets);
            }
            // isFirst makes requestPackets cover the 20 ids up to the stored maximum.
            requestPackets(callback, afterMaxServerId, 0, true);
        } else if (onlyLocal) {
            // The 20 ids below the tail: a tail of 50 gives ids 30 to 49.
            requestPackets(callback, maxServerId - 1, 0, true);
        } else {
            // The range is the tail id alone, so no id counts as missing and only the stored
            // packets are reconciled by time.
            requestPackets(callback, maxServerId, maxServerId, false);
        }
    }
    /**
     * 加载SQLite的数据，大于20条关掉历史值，重新在SQlite读取数据
     *
     * @param callback       回调
     * @param afterServerId2 服务id
     */
    public void loadMessagesUpTo(final PageCallback callback, long afterServerId2) {
        // The head entry's server id, 0 when no entry has one.
        long beforeServerId = getMinServerId();
        // Example: head 100 and afterServerId2 105 give 5, so ids 101 to 105 are requested; a
        // count of 0 or less does nothing and never calls the callback.
        long needLoadCount = afterServerId2 - beforeServerId;
        if (needLoadCount > 0) {
            // More than 20 ids behind: the list is discarded and rebuilt through loadMessages
            // instead of filling the gap.
            if (needLoadCount > 20) {
                clearMessages();
                loadMessages(callback, true);
                return;
            }
            PageCallback mergeCallback = new PageCallback() {
                @Override
                public void onPage(boolean where, boolean success, List<ChatMessage> messages) {
                    if (success) {
                        // Only what is above the list's head now: an overlapping load for a packet
                        // pushed meanwhile may have listed the rest already.
                        List<ChatMessage> newer = new ArrayList<>();
                        long head = getMinServerId();
                        for (ChatMessage message : messages != null ? messages : newer) {
                            if (message.packetBuilder.getServerid() > head) {
                                newer.add(message);
                            }
                        }
                        prependMessages(newer);
                        Events.MessageListChangedEvent messageListChangedEvent = new Events.MessageListChangedEvent();
                        AppState.getSessionHandle().post(messageListChangedEvent);
                        Events.ConversationUpdatedEvent conversationUpdatedEvent = new Events.ConversationUpdatedEvent();
                        conversationUpdatedEvent.conversation = conversation;
                        AppState.getSessionHandle().post(conversationUpdatedEvent);
                    }
                    if (callback != null) {
                        callback.onPage(where, success, messages);
                    }
                }
            };
            // The window runs from just above the head up to afterServerId2.
            requestPackets(mergeCallback, afterServerId2, beforeServerId, false);
        }
    }

    public void requestPackets(PageCallback callback, long afterServerId2, long beforeServerId2, boolean isFirst) {
        long afterMaxServerId = afterServerId2;
        long beforeMaxServerId = beforeServerId2;
        // An upper id of 0 means there is nothing to load, so failure is reported at once with a
        // null list.
        if (afterMaxServerId == 0) {
            callback.onPage(false, false, null);
            return;
        }
        // isFirst ignores beforeServerId2 and takes the 20 ids up to afterServerId2; the lower
        // bound is then clamped at 0.
        if (isFirst) {
            beforeMaxServerId = afterMaxServerId - 20;
        }
        if (beforeMaxServerId <= 0) {
            beforeMaxServerId = 0;
        }
        final long startId = beforeMaxServerId;
        MessagePacketDatabase.RangeListener onResult = (success, messages, seqNotLoadPackets) -> {
            // 找出本地没有的serverId
            List<Long> seqNeedLoadPackets = new ArrayList<>();
            // Same descending walk as in loadEarlierMessages: ids in the window above startId that
            // are not matched in the query's id list are collected for the server.
            long maxIndex = afterMaxServerId;
            int seqIndex = 0;
            while (maxIndex > startId) {
                do {
                    if (seqIndex <= seqNotLoadPackets.size() - 1 && seqNotLoadPackets.size() != 0) {
                        int serverId = seqNotLoadPackets.get(seqIndex).intValue();
                        if (serverId == maxIndex) {
                            seqIndex++;
                        } else if (serverId < maxIndex) {
                            seqNeedLoadPackets.add( maxIndex);
                        } else if (seqIndex < seqNotLoadPackets.size()) {
                            continue;
                        }
                    } else {
                        seqNeedLoadPackets.add( maxIndex);
                        break;
                    }
                    break;
                }
                while (true);
                maxIndex--;

            }
            // Collected ids go to the server; the reply is merged with the stored messages by
            // server id, then reconciled by time, before the callback sees it.
            if (seqNeedLoadPackets.size() > 0) {
                PIMEMessage.SynPacketReq.Builder synPacketReq = PIMEMessage.SynPacketReq.newBuilder();
                synPacketReq.setReqbase(RequestDefaults.baseRequest);
                synPacketReq.setOtherjid(conversation.conversation.getOtherid());
                synPacketReq.addAllServerids(seqNeedLoadPackets);
                ImRequestSender.synPacket(new ImRequestSender.SendCallback() {
                    @Override
                    public void onResult(boolean result, byte[] data, Object extra) {
                        try {
                            PageCallback subcallback = (old, success, messages2) -> {
                                syncMissingPackets(old, success, messages2, callback);
                            };
                            PIMEMessage.GetPacketRsp response = PIMEMessage.GetPacketRsp.parseFrom(data);
                            mergeResponse(true, "success", messages, response, null, subcallback);
                        } catch (Exception e) {
                            // On a network or parse failure the callback reports failure.
                            e.printStackTrace();
                            // The stored messages found locally come back with success false.
                            callback.onPage(false, false, messages);
                        }
                    }
                }, synPacketReq, conversation);
                return;
            }
            // Nothing missing: the stored messages go straight to time reconciliation, and the
            // query's success flag is passed on as the first callback argument.
            syncMissingPackets(success, true, messages, callback);
        };
        // Covers startId to afterMaxServerId; the listener above runs with the result.
        MessagePacketDatabase.queryServerRange(conversation.conversation.getOtherid(),startId,afterMaxServerId,onResult);
    }

    /**
     *
     * @param old   传给回调的第一个参数
     * @param success 是否成功
     * @param packets  消息列表
     * @param callback 回调

     */
    public void syncMissingPackets(boolean old, boolean success, List<ChatMessage> packets, PageCallback callback) {
        // With two or more packets, the first and last entries' times (cts, or srccts when cts is
        // 0) bound a span, and the database is asked for stored packets in it; zero or one packet
        // is forwarded unchanged with success true.
        if (packets != null && packets.size() > 1) {
            ChatMessage msg1 = packets.get(0);
            ChatMessage minCtsMsg = packets.get(packets.size() - 1);
            MessagePacketDatabase.PacketsLoadedListener onResult2= packetsLoaded -> {
                // No stored packets in the span: the list goes on as given.
                if (packetsLoaded == null || packetsLoaded.size() == 0) {
                    if (callback != null) {
                        callback.onPage(old, true, packets);
                        return;
                    }
                    return;
                }
                // Stored packets in the span are removed from the in-memory list, then combined
                // with the given ones and sorted by time, so the caller receives them together in
                // one order.
                for (ChatMessage message : packetsLoaded) {
                    removeMessage(message);
                }
                List<ChatMessage> messageAndLoadeds = new ArrayList<ChatMessage>();
                messageAndLoadeds.addAll(packets);
                messageAndLoadeds.addAll(packetsLoaded);
                Collections.sort(messageAndLoadeds, new Comparator<ChatMessage>() {
                    @Override
                    public int compare(ChatMessage lhs, ChatMessage rhs) {
                        return compareTimes(lhs, rhs);
                    }

                    public int compareTimes(ChatMessage lhs,ChatMessage rhs) {
                        // A packet's time is cts, or srccts while cts is still 0; larger times
                        // sort first.
                        long leftMsg = lhs.packetBuilder.getCts() == 0 ? lhs.packetBuilder.getSrccts() : lhs.packetBuilder.getCts();
                        long rightMsg = rhs.packetBuilder.getCts() == 0 ? rhs.packetBuilder.getSrccts() : rhs.packetBuilder.getCts();
                        if (leftMsg > rightMsg) {
                            return -1;
                        }
                        if (leftMsg == rightMsg) {
                            return 0;
                        }
                        return 1;
                    }
                });
                if (callback != null) {
                    callback.onPage(old, true, messageAndLoadeds);
                }
            };
            MessagePacketDatabase.queryPacketsByCts(conversation.conversation.getOtherid(),minCtsMsg.packetBuilder.getCts() == 0 ? minCtsMsg.packetBuilder.getSrccts() : minCtsMsg.packetBuilder.getCts(),msg1.packetBuilder.getCts() == 0 ? msg1.packetBuilder.getSrccts() : msg1.packetBuilder.getCts(),onResult2);
            return;
        }
        if (callback != null) {
            callback.onPage(old, true, packets);
        }
    }

    public void mergeResponse(boolean result, String msg, List<ChatMessage> messages, PIMEMessage.GetPacketRsp response, Object extra, PageCallback callback) {
        // Parsing also saves every returned packet to the database before the given messages are
        // added to the list.
        if (result && response.getRet() == 0) {
            List<ChatMessage> list_packets = parsePackets(response);
            if (messages != null && list_packets != null) {
                list_packets.addAll(messages);
            }
            // Sorted by server id, highest first; Collections.sort is stable, so equal ids keep
            // parsed packets ahead of the given ones.
            Collections.sort(list_packets, new Comparator<ChatMessage>() {
                @Override
                public int compare(ChatMessage lhs, ChatMessage rhs) {
                    return compareServerIds(lhs, rhs);
                }

                public int compareServerIds(ChatMessage lhs, ChatMessage rhs) {
                    long leftMsg = lhs.packetBuilder.getServerid();
                    long rightMsg = rhs.packetBuilder.getServerid();
                    if (leftMsg > rightMsg) {
                        return -1;
                    }
                    if (leftMsg == rightMsg) {
                        return 0;
                    }
                    return 1;
                }
            });
            // The first callback flag is true only when the merged list is empty; a failed or
            // non-zero reply returns the caller's list with success false.
            if (list_packets == null || list_packets.size() == 0) {
                if (callback != null) {
                    callback.onPage(true, true, list_packets);
                }
            } else if (callback != null) {
                callback.onPage(false, true, list_packets);
            }
        } else if (callback != null) {
            callback.onPage(false, false, messages);
        }
    }

    /**
     * 获取列表中最后一条有服务id的消息的服务id
     * @return 服务id，没有时为Long.MAX_VALUE
     */
    public long getMaxServerId() {
        // Example: server ids [9, 8, 0] give 8, since entries with id 0 or below are passed over;
        // an empty list gives Long.MAX_VALUE.
        if (conversation.messages() != null && conversation.messages().size() > 0) {
            for (int i = conversation.messages().size() - 1; i >= 0; i--) {
                ChatMessage msg = conversation.messages().get(i);

                if (msg.packetBuilder.getServerid() > 0) {
                    return msg.packetBuilder.getServerid();
                }
            }
        }
        return Long.MAX_VALUE;
    }

    /**
     * 获取列表中第一条有服务id的消息的服务id
     * @return 服务id，没有时为0
     */
    public long getMinServerId() {
        // Example: [0, 9, 8] gives 9; an empty list or one with no positive id gives 0.
        if (conversation.messages() != null && conversation.messages().size() > 0) {
            for (ChatMessage msg : conversation.messages()) {

                if (msg.packetBuilder.getServerid() > 0) {
                    return msg.packetBuilder.getServerid();
                }
            }
        }
        return 0;
    }
    /**
     * 查询最大服务id并更新已读位置
     */
    public void listenReadMax() {
        // Only moves the read position forward: a larger id clears unreadCount, saves the batch,
        // and once the save completes sends the new id to the server.
        MessagePacketDatabase.MaxIdListener statcallback = (maxServerId) -> {
            if (maxServerId > conversation.conversation.getReadmaxid()) {
                conversation.conversation.setReadmaxid(maxServerId);
                conversation.unreadCount = 0;
                ConversationDbHelper.Callback callback1 = new ConversationDbHelper.Callback() {
                    @Override
                    public void onComplete() {
                        syncReadMaxId();
                    }
                };
                ChatDatabase.conversationDao.saveConversation(conversation, callback1);

            }
        };
        if (ClientSession.rootNode.currentUser != null && ClientSession.rootNode.currentUser.userBuilder.getJid() != null) {
            // Skipped with no signed-in user or jid; the query leaves out packets whose source is
            // the current user.
            MessagePacketDatabase.queryMaxServerIdExcludingSrc(conversation.conversation.getOtherid(), ClientSession.rootNode.currentUser.userBuilder.getJid(), statcallback);
        }
    }
    public static void syncConversationDisplay(final int fvalue,final String otherId) {
        // Pushes a peer's display flag to the server; the reply is only parsed, and nothing local
        // changes.
        PIMEConversation.UpdateConReq.Builder req = PIMEConversation.UpdateConReq.newBuilder();
        req.setOtherid(otherId);
        req.setKey(PIMEConversation.EConversationKey.EConDisplay);
        req.setIval(fvalue);
        req.setReqbase(ClientSession.newRequestBase());
        Logger2.logError("syncConversationDisplay start");
        ImRequestSender.updateConversation(new ImRequestSender.SendCallback() {

            @Override
            public void onResult(boolean result, byte[] data, Object extra) {
                if (result) {
                    try {
                        PIMEBasic.ServerRspBase.parseFrom(data);
                        Logger2.logTagged("debug", "");
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, req.build());
    }
    public void syncReadMaxId() {
        // Sends the batch's stored readmaxid to the server; the reply is ignored.
        PIMEConversation.ReadConReq.Builder req = PIMEConversation.ReadConReq.newBuilder();
        req.setReqbase(RequestDefaults.baseRequest);
        req.setOtherid(conversation.conversation.getOtherid());
        req.setReadmaxid(conversation.conversation.getReadmaxid());
        Logger2.logError("readmaxid" + conversation.conversation.getReadmaxid());
        ImRequestSender.readConversation(new ImRequestSender.SendCallback() {
            @Override
            public void onResult(boolean result, byte[] data, Object extra) {
            }
        }, req.build());
    }


    /**
     * In the fetch paths here failure comes with a null list, while success can carry an empty
     * one.
     */
    public interface ListCallback {
        void onList(boolean success, List<ChatMessage> items);
    }


    /**
     * Linear search of the session list by peer id; returns the first match or null and leaves
     * this controller's conversation as it was.
     */
    public ChatMessageBatch findConversation(String id){
        for(ChatMessageBatch item: ClientSession.rootNode.getSession().state.sessions){
            if(item.conversation.getOtherid().equals(id)){
                return item;
            }

        }
        return   null;
    }

    public ChatMessageBatch openConversation(final Context context,String id){
        try{
            for(final ChatMessageBatch item: ClientSession.rootNode.getSession().state.sessions){
                if(item.conversation.getOtherid().equals(id)){
                    // A hidden conversation (display 0) is shown again: the flag is set, sent to
                    // the server on a separate thread, saved, and an update event posted.
                    if(item.conversation.getDisplay()==0){
                        item.conversation.setDisplay(1);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                syncConversationDisplay(1,item.conversation.getOtherid());
                            }
                        }).start();

                        ConversationDbHelper  conversationDao= new ConversationDbHelper(context);
                        conversationDao.saveConversation(item);
                        Events.ConversationUpdatedEvent event = new Events.ConversationUpdatedEvent();
                        event.conversation = item;
                        AppState.getSessionHandle().post(event);
                    }
                    // Hidden or not, the batch becomes this controller's conversation with unread
                    // cleared, and the read position is checked.
                    item.unreadCount = 0;
                    conversation=item;
                    listenReadMax();
                    return item;

                }

            }

            return null;
        }
        catch (Exception e){

            return null;
        }
    }

    /**
     * The first flag's meaning depends on the sender: mergeResponse sets it true for an empty
     * result, while syncMissingPackets forwards whatever it was given.
     */
    public interface PageCallback {
        void onPage(boolean old, boolean success, List<ChatMessage> items);
    }
}
