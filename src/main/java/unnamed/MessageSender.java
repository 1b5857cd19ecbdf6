/*
 * Builds outgoing chat packets and carries them through a local save, a server send and a local
 * reconciliation. The typed senders fill a ChatMessage's packetBuilder with source id,
 * destination, encoded body and body type, then pass it to sendPacket or sendPacketWithListener.
 * sendPacket stamps the packet and saves it locally. After that save it prepends the message to
 * its conversation batch, persists the batch and sends a SendPacketReq through ImRequestSender.
 * When the server answers with code 0, the stored copy is replaced by one carrying the server id
 * and cts, and a gap in server ids triggers a fetch of the missing packets.
 */
package unnamed;

import android.text.TextUtils;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息发送器。
 *
 */
public class MessageSender{
    /**
     * Starts as null and is assigned by the caller; sendPacket, sendPacketAndUpdate and
     * sendPacketWithListener dereference it to set currentUser.activeChatId and to look up the
     * conversation batch, so it must be set before any of them run.
     */
    public AppComponents chatManager = null;

    /**
     * Does no setup; chatManager stays null until assigned.
     */
    public MessageSender() {

    }


    /**
     * callback状态： 0, false, chatMessage 开始到远端服务器
     */
    public void sendPacket(final ChatMessage chatMessage, final ResultCallback callback){
        // Goes on only for a non-null message with a destination, and a flagged message only while
        // its server id is not positive. For example, a flagged message with server id 42 takes
        // the else branch. That branch reports stage 1, result true and error 0 without saving or
        // sending anything.
        if (chatMessage != null && chatMessage.packetBuilder.hasDstid() && (!chatMessage.flagged || (chatMessage.packetBuilder.getServerid() <= 0))) {
            final String destId = chatMessage.packetBuilder.getDstid();
            // Copies the current user's nickname into the packet at send time, so a resend carries
            // the nickname as it is now.
            chatMessage.packetBuilder.setFromname(ClientSession.rootNode.currentUser.userBuilder.getNickname());
            chatManager.currentUser.activeChatId = destId;

            // The batch is looked up by destination id and captured as final; every nested
            // listener below updates this same object.
            final ChatMessageBatch batch = chatManager.getSession().settings.getSession(destId);
            boolean composing = chatMessage.flagged;
            chatMessage.room = batch;

            if (destId.indexOf("@muc") > 0) {
                chatMessage.packetBuilder.setPackettype(1);
            }

            // One clock reading feeds batch.maxCts, batch.updatedAt and the packet's srccts, so
            // all three match until the server returns its own cts.
            final long msgTs = System.currentTimeMillis();
            batch.maxCts = msgTs;
            batch.updatedAt = msgTs;

            // For a flagged message, removes the existing copy from the conversation and posts
            // MessageAddedEvent for the same object, so the UI shows it again as a fresh send.
            if(composing){
                ConversationController conversationController = new ConversationController();
                conversationController.conversation = batch;
                conversationController.removeMessage(chatMessage);
                Events.MessageAddedEvent messageAddedEvent = new Events.MessageAddedEvent();
                messageAddedEvent.message = chatMessage;
                AppState.getSessionHandle().post(messageAddedEvent);
            }
            // Gives the packet a four-character random tag only when it has none; a message that
            // already has a tag keeps it across resends.
            if (StringUtil.isEmpty(chatMessage.packetBuilder.getRandom()) ||
                    chatMessage.packetBuilder.getRandom().length() == 0) {
                chatMessage.packetBuilder.setRandom(StringUtil.randomString(4));
            }

            // Clears the local timestamp; it is set again only when the server accepts the packet.
            chatMessage.timestamp = 0L;
            chatMessage.packetBuilder.setSrccts(msgTs);
            chatMessage.packetBuilder.setSrcdeviceid(ClientSettings.getInstance().getDeviceInfo().getMethodName());

            /**
             * 思路：
             *  先保存packet,然后去异步网络连接，再发送请求。
             */
            MessagePacketDatabase.CompleteListener listener = new MessagePacketDatabase.CompleteListener() {
                // Runs once the local save finishes. Saving before sending means the message is
                // already stored and shown even if the network request fails later.
                @Override
                public void onComplete() {
                    final ConversationController conversationController = new ConversationController();
                    conversationController.conversation = batch;
                    // Uses the server cts when the packet already has one, else the local srccts;
                    // a new message has cts 0, so maxCts becomes msgTs.
                    long rts = chatMessage.packetBuilder.getCts();
                    if(rts == 0){
                        rts = chatMessage.packetBuilder.getSrccts();
                    }
                    batch.maxCts = rts;
                    batch.updatedAt = System.currentTimeMillis();
                    List<ChatMessage> messageBatch = new ArrayList<>();
                    messageBatch.add(chatMessage);
                    // Prepends a one-element list so the controller's batch insert handles the
                    // single new message.
                    conversationController.prependMessages(messageBatch);

                    // Persists the batch with its new maxCts and updatedAt before the network
                    // request starts.
                    ChatDatabase.conversationDao.saveConversation(batch,null);

                    PIMEMessage.SendPacketReq.Builder req =  PIMEMessage.SendPacketReq.newBuilder();
                    // Builds the request from a clone of the builder, so the server id and cts
                    // written to packetBuilder after the reply do not change the request already
                    // built.
                    req.setPacket(chatMessage.packetBuilder.clone().build());
                    // This path always asks the server to update the conversation, unlike
                    // sendPacketAndUpdate, which decides per call.
                    req.setUpdateConv(true);

                    Events.MessageUpdatedEvent updatedEvent = new Events.MessageUpdatedEvent();
                    updatedEvent.message = chatMessage;
                    // Posts MessageUpdatedEvent so the UI shows the saved message before the
                    // server responds.
                    AppState.getSessionHandle().post(updatedEvent);


                    if(callback != null){
                        // Stage 0 callback with result false and error 0 signals that the message
                        // is stored and about to be sent, not a failure.
                        callback.block(0,false,chatMessage,0);
                    }
                    // Sends the request; onResult receives the transport outcome and the raw
                    // response bytes.
                    ImRequestSender.sendPacket(new ImRequestSender.SendCallback() {
                        @Override
                        public void onResult(boolean success, byte[] data, Object userInfo) {
                            try {
                                if (success) {

                                    // Parses the reply bytes into a SendPacketResponse builder; a
                                    // parse failure throws and lands in the catch below, which
                                    // reports stage 1, false, error 3.
                                    ProtoResponses.SendPacketResponse.Builder builder = (ProtoResponses.SendPacketResponse.Builder) ProtoResponses.SendPacketResponse.newBuilder()
                                            .mergeFrom(data);
                                    ProtoResponses.SendPacketResponse packetResponse = builder.build();
                                    // Only code 0 counts as accepted; any other code goes to the
                                    // failure branch that marks the message failed.
                                    if (packetResponse != null && packetResponse.getCode() == 0) {
                                        /** 本地已缓存的最大消息编号 **/
                                        final ConversationController conversationController = new ConversationController();
                                        conversationController.conversation = batch;

                                        // The value from getMinServerId is the baseline for the
                                        // gap test, read before the message's own server id is
                                        // set.
                                        long maxCachedServerId = conversationController.getMinServerId();
                                        /** 该消息在服务器上的相关标号 **/
                                        chatMessage.packetBuilder.setServerid(packetResponse.getServerid());
                                        chatMessage.packetBuilder.setCts(packetResponse.getCts());
                                        chatMessage.timestamp = System.currentTimeMillis();
                                        long serverId = packetResponse.getServerid();
                                        // Checks whether ids lie between the cached baseline and
                                        // the new message. For example, with a baseline of 10 and
                                        // a server id of 13, 13 > 11, so packets 12 down to 10 are
                                        // requested. With a server id of 11 there is no gap and
                                        // the else branch runs.
                                        if(serverId > maxCachedServerId + 1){
                                            /** 有数据没缓存 **/
                                            conversationController.requestPackets(new ConversationController.PageCallback() {
                                                @Override
                                                public void onPage(boolean success, boolean more, List<ChatMessage> messages) {
                                                    // Removes the in-memory copy and the stored row so
                                                    // the message can be saved again under its server
                                                    // id.
                                                    conversationController.removeMessage(chatMessage);
                                                    ChatDatabase.messagePacketDao.deletePacket(chatMessage,null);

                                                    // Status 0 and sendState Normal are set before the
                                                    // save, so the stored row records the accepted
                                                    // state.
                                                    chatMessage.status = 0;
                                                    chatMessage.sendState = ChatMessage.SendState.IMEMessagePacketNormal;
                                                    MessagePacketDatabase.CompleteListener listener = new MessagePacketDatabase.CompleteListener() {
                                                        @Override
                                                        public void onComplete() {
                                                            // Refreshes the batch, then prepends the sent
                                                            // message followed by the fetched page in one
                                                            // insert.
                                                            batch.refresh();
                                                            List<ChatMessage> messageBatch = new ArrayList<>();
                                                            messageBatch.add(chatMessage);
                                                            messageBatch.addAll(messages);
                                                            conversationController.prependMessages(messageBatch);
                                                            // After acceptance, the batch ordering time and
                                                            // update time both come from the server cts rather
                                                            // than the local clock.
                                                            batch.maxCts = chatMessage.packetBuilder.getCts();
                                                            batch.updatedAt = chatMessage.packetBuilder.getCts();
                                                            ChatDatabase.conversationDao.saveConversation(batch);
                                                            if(callback != null){
                                                                // Stage 1 with result true is the final success
                                                                // report for this path.
                                                                callback.block(1, true, chatMessage, 0);
                                                            }
                                                            // Posts MessageListChangedEvent because several
                                                            // messages may have been inserted at once, not just
                                                            // the one sent.
                                                            Events.MessageListChangedEvent messageListChangedEvent = new Events.MessageListChangedEvent();
                                                            AppState.getSessionHandle().post(messageListChangedEvent);


                                                        }
                                                    };
                                                    ChatDatabase.messagePacketDao.savePacket(chatMessage,listener);
                                                }
                                            }, serverId-1,maxCachedServerId, false);
                                        }else{
                                            /** 本地数据已全 */
                                            conversationController.removeMessage(chatMessage);
                                            // Without a gap, the message is replaced the same way
                                            // but no fetch is needed; the delete does not wait for
                                            // completion because its listener is null.
                                            ChatDatabase.messagePacketDao.deletePacket(chatMessage,null);
                                            chatMessage.status = 0;
                                            chatMessage.sendState = ChatMessage.SendState.IMEMessagePacketNormal;
                                            MessagePacketDatabase.CompleteListener listener = new MessagePacketDatabase.CompleteListener() {
                                                @Override
                                                public void onComplete() {
                                                    batch.refresh();
                                                    List<ChatMessage> messageBatch = new ArrayList<>();
                                                    messageBatch.add(chatMessage);
                                                    conversationController.prependMessages(messageBatch);
                                                    batch.maxCts = chatMessage.packetBuilder.getCts();
                                                    batch.updatedAt = chatMessage.packetBuilder.getCts();
                                                    // Also stamps the conversation's uts with the server
                                                    // cts; the gap branch above does not do this.
                                                    batch.conversation.setUts(chatMessage.packetBuilder.getCts());
                                                    ChatDatabase.conversationDao.saveConversation(batch);
                                                    if(callback != null){
                                                        callback.block(1, true, chatMessage, 0);
                                                    }
                                                }
                                            };
                                            ChatDatabase.messagePacketDao.savePacket(chatMessage,listener);
                                        }
                                    } else {
                                        // A non-zero response code marks the message failed and
                                        // saves that state; the stage 1, false, error 3 callback
                                        // fires only after the save completes.
                                        chatMessage.sendState = ChatMessage.SendState.IMEMessagePacketFailed;
                                        MessagePacketDatabase.CompleteListener listener = new MessagePacketDatabase.CompleteListener() {
                                            @Override
                                    public void onComplete() {
                                        batch.refresh();
                                        if (callback != null) {
                                            callback.block(1, false, chatMessage,3);
                                        }
                                    }
                                };
                                ChatDatabase.messagePacketDao.savePacket(chatMessage,listener);
                            }
                        } else {
                            // A transport failure takes the same route: the failed state is saved,
                            // then stage 1, false, error 3 is reported.
                            chatMessage.sendState = ChatMessage.SendState.IMEMessagePacketFailed;
                            MessagePacketDatabase.CompleteListener listener = new MessagePacketDatabase.CompleteListener() {
                                @Override
                                public void onComplete() {
                                    batch.refresh();
                                    if (callback != null) {
                                        callback.block(1, false, chatMessage, 3);
                                    }
                                }
                            };
                            ChatDatabase.messagePacketDao.savePacket(chatMessage,listener);
                        }
                        } catch (Exception e) {
                            // An exception while handling the reply is logged and reported at once
                            // as stage 1, false, error 3, without saving a failed state.
                            e.printStackTrace();
                            if (callback != null) {
                                callback.block(1, false, chatMessage, 3);

                            }
                        }
                    }
                    },req);
                }
            };
            ChatDatabase.messagePacketDao.savePacket(chatMessage, listener);
        } else {
            if (callback != null) {
                callback.block(1, true, chatMessage, 0);
            }
        }
    }

    /**
     * Uses the same guards and stamping as sendPacket, but sends immediately without a local save
     * first and without a stage 0 callback. On code 0 the local copy is replaced with the server
     * id and cts. The gap branch reports through MessageListChangedEvent, and the no-gap branch
     * through a stage 1 success callback.
     */
    public void sendPacketAndUpdate(final ChatMessage chatMessage, final ResultCallback callback){
        if (chatMessage != null && chatMessage.packetBuilder.hasDstid() && (!chatMessage.flagged || (chatMessage.packetBuilder.getServerid() <= 0))) {
            final String oldChatId = chatManager.currentUser.activeChatId;
            final String chatId = chatMessage.packetBuilder.getDstid();

            chatMessage.packetBuilder.setFromname(ClientSession.rootNode.currentUser.userBuilder.getNickname());
            // Asks the server to update the conversation only when the chat changes. For example,
            // a previous chat "a" and a destination "b" give true; sending to "a" again gives
            // false.
            boolean needUpdate = !chatId.equals(oldChatId);
            chatManager.currentUser.activeChatId = chatId;
            final ChatMessageBatch batch = chatManager.getSession().settings.getSession(chatId);
            boolean composing = chatMessage.flagged;

            chatMessage.room = batch;

            // Same rule as in sendPacket: "@muc" found after the first character switches the
            // packet to type 1.
            if (chatId.indexOf("@muc") > 0) {
                chatMessage.packetBuilder.setPackettype(1);
            }

            final long msgTs = System.currentTimeMillis();
            batch.maxCts = msgTs;
            batch.updatedAt = msgTs;

            // Keeps an existing random tag; only an empty one is replaced by four random
            // characters.
            if (StringUtil.isEmpty(chatMessage.packetBuilder.getRandom()) ||
                    chatMessage.packetBuilder.getRandom().length() == 0) {
                chatMessage.packetBuilder.setRandom(StringUtil.randomString(4));
            }

            chatMessage.timestamp = 0L;
            chatMessage.packetBuilder.setSrcdeviceid(ClientSettings.getInstance().getDeviceInfo().getMethodName());
            chatMessage.packetBuilder.setSrccts(msgTs);

            PIMEMessage.SendPacketReq.Builder req =  PIMEMessage.SendPacketReq.newBuilder();
            // Builds the request right after stamping, so the request carries the srccts and
            // device id set just above.
            req.setPacket(chatMessage.packetBuilder.clone().build());
            req.setUpdateConv(needUpdate);

            ImRequestSender.sendPacket(new ImRequestSender.SendCallback() {
                @Override
                public void onResult(boolean success, byte[] data, Object userInfo) {
                    try {
                        if (success) {

                            ProtoResponses.SendPacketResponse.Builder builder = (ProtoResponses.SendPacketResponse.Builder) ProtoResponses.SendPacketResponse.newBuilder()
                                    .mergeFrom(data);
                            ProtoResponses.SendPacketResponse packetResponse = builder.build();
                            if (packetResponse != null && packetResponse.getCode() == 0) {
                                /** 本地已缓存的最大消息编号 **/
                                final ConversationController conversationController = new ConversationController();
                                conversationController.conversation = batch;

                                // The baseline for the gap test is read before the message's
                                // server id is set, as in sendPacket.
                                long maxCachedServerId = conversationController.getMinServerId();
                                /** 该消息在服务器上的相关标号 **/
                                chatMessage.packetBuilder.setServerid(packetResponse.getServerid());
                                chatMessage.packetBuilder.setCts(packetResponse.getCts());
                                chatMessage.timestamp = System.currentTimeMillis();
                                long serverId = packetResponse.getServerid();
                                // Uses the same gap test as sendPacket: a server id more than one
                                // above the baseline triggers a fetch of the ids in between.
                                if(serverId > maxCachedServerId + 1){
                                    /** 有数据没缓存 **/
                                    conversationController.requestPackets(new ConversationController.PageCallback() {
                                        @Override
                                        public void onPage(boolean success, boolean more, List<ChatMessage> messages) {
                                            // Clears any in-memory or stored copy before saving
                                            // the acknowledged version.
                                            conversationController.removeMessage(chatMessage);
                                            ChatDatabase.messagePacketDao.deletePacket(chatMessage,null);

                                            chatMessage.status = 0;
                                            chatMessage.sendState = ChatMessage.SendState.IMEMessagePacketNormal;
                                            MessagePacketDatabase.CompleteListener listener = new MessagePacketDatabase.CompleteListener() {
                                                @Override
                                                public void onComplete() {
                                                    batch.refresh();
                                                    List<ChatMessage> messageBatch = new ArrayList<>();
                                                    messageBatch.add(chatMessage);
                                                    messageBatch.addAll(messages);
                                                    // Inserts the sent message and the fetched page
                                                    // together, then moves the batch times to the server
                                                    // cts.
                                                    conversationController.prependMessages(messageBatch);
                                                    batch.maxCts = chatMessage.packetBuilder.getCts();
                                                    batch.updatedAt = chatMessage.packetBuilder.getCts();
                                                    ChatDatabase.conversationDao.saveConversation(batch);
                                                    Events.MessageListChangedEvent messageListChangedEvent = new Events.MessageListChangedEvent();
                                                    AppState.getSessionHandle().post(messageListChangedEvent);
                                                }
                                            };
                                            ChatDatabase.messagePacketDao.savePacket(chatMessage,listener);
                                        }
                                    }, serverId-1,maxCachedServerId, false);
                                }else{
                                    /** 本地数据已全 */
                                    conversationController.removeMessage(chatMessage);
                                    ChatDatabase.messagePacketDao.deletePacket(chatMessage,null);

                                    chatMessage.status = 0;
                                    chatMessage.sendState = ChatMessage.SendState.IMEMessagePacketNormal;
                                    MessagePacketDatabase.CompleteListener listener = new MessagePacketDatabase.CompleteListener() {
                                        @Override
                                        public void onComplete() {
                                            batch.refresh();
                                            List<ChatMessage> messageBatch = new ArrayList<>();
                                            messageBatch.add(chatMessage);
                                            conversationController.prependMessages(messageBatch);
                                            batch.maxCts = chatMessage.packetBuilder.getCts();
                                            batch.updatedAt = chatMessage.packetBuilder.getCts();
                                            // Sets the conversation uts to the server cts,
                                            // matching the no-gap branch of sendPacket.
                                            batch.conversation.setUts(chatMessage.packetBuilder.getCts());
                                            ChatDatabase.conversationDao.saveConversation(batch);
                                            if(callback != null){
                                                callback.block(1, true, chatMessage, 0);

                                            }
                                        }
                                    };
                                    ChatDatabase.messagePacketDao.savePacket(chatMessage,listener);
                                }
                            } else {
                                // Any non-zero code marks the message failed, saves it, then
                                // reports stage 1, false, error 3.
                                chatMessage.sendState = ChatMessage.SendState.IMEMessagePacketFailed;
                                MessagePacketDatabase.CompleteListener listener = new MessagePacketDatabase.CompleteListener() {
                                    @Override
                                    public void onComplete() {
                                        batch.refresh();
                                        if (callback != null) {
                                            callback.block(1, false, chatMessage,3);
                                        }
                                    }
                                };
                                ChatDatabase.messagePacketDao.savePacket(chatMessage,listener);
                            }
                        } else {
                            // A transport failure saves the failed state before calling back with
                            // error 3.
                            chatMessage.sendState = ChatMessage.SendState.IMEMessagePacketFailed;
                            MessagePacketDatabase.CompleteListener listener = new MessagePacketDatabase.CompleteListener() {
                                @Override
                                public void onComplete() {
                                    batch.refresh();
                                    if (callback != null) {
                                        callback.block(1, false, chatMessage, 3);
                                    }
                                }
                            };
                            ChatDatabase.messagePacketDao.savePacket(chatMessage,listener);
                        }
                    } catch (Exception e) {
                        // Errors in this handler are only logged; this path makes no callback
                        // call.
                        e.printStackTrace();

                    }
                }
            },req);

        } else {
            if (callback != null) {
                callback.block(1, true, chatMessage, 0);
            }
        }
    }

    public void sendPacketWithListener(final ChatMessage chatMessage, final SingleCallback listener){
        // Takes the target chat from chatMessage.chatId, not the packet's dstid, and has no null
        // or destination checks, so the message and its chatId must be set.
        chatManager.currentUser.activeChatId = chatMessage.chatId;
        final ChatMessageBatch batch = chatManager.getSession().settings.getSession(chatMessage.chatId);
        boolean composing = chatMessage.flagged;
        chatMessage.room = batch;

        // Same "@muc" rule: the marker found after the first character sets packet type 1.
        if (chatMessage.chatId.indexOf("@muc") > 0) {
            chatMessage.packetBuilder.setPackettype(1);
        }

        // A flagged message is removed from the conversation and re-announced with
        // MessageAddedEvent before it is saved again.
        if(composing){
            ConversationController conversationController = new ConversationController();
            conversationController.conversation = batch;
            conversationController.removeMessage(chatMessage);
            Events.MessageAddedEvent messageAddedEvent = new Events.MessageAddedEvent();
            messageAddedEvent.message = chatMessage;
            AppState.getSessionHandle().post(messageAddedEvent);
        }
        // Keeps an existing random tag and fills an empty one with four random characters.
        if (StringUtil.isEmpty(chatMessage.packetBuilder.getRandom()) ||
                chatMessage.packetBuilder.getRandom().length() == 0) {
            chatMessage.packetBuilder.setRandom(StringUtil.randomString(4));
        }

        chatMessage.timestamp = 0L;
        // Overwrites srccts with the current time, replacing the value the caller stamped.
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        chatMessage.packetBuilder.setSrcdeviceid(ClientSettings.getInstance().getDeviceInfo().getMethodName());

        // Only saves the message locally and announces it; this method sends no server request.
        // The SingleCallback receives the saved message once the save returns a non-zero row id.
        MessagePacketDatabase.SavedListener saveListener = new MessagePacketDatabase.SavedListener() {
            @Override
            public void onSaved(ChatMessage savedMessage, long rowId) {
                // 仅在保存成功后更新会话并回调
                if (rowId != 0L) {
                    // A row id of 0 means nothing was stored, so the conversation is left alone
                    // and the listener is never called.
                    ConversationController conversationController = new ConversationController();
                    conversationController.conversation = batch;
                    // Uses the server cts if present, else srccts; a freshly built message has cts
                    // 0, so srccts is used.
                    batch.maxCts = chatMessage.packetBuilder.getCts() == 0L ? chatMessage.packetBuilder.getSrccts() : chatMessage.packetBuilder.getCts();
                    batch.updatedAt = System.currentTimeMillis();
                    List<ChatMessage> messageBatch = new ArrayList<>();
                    messageBatch.add(savedMessage);
                    // Inserts the saved instance passed back by the database rather than the
                    // original argument.
                    conversationController.prependMessages(messageBatch);
                    ChatDatabase.conversationDao.saveConversation(batch, null);
                    // Marks the message as sending only after the conversation is saved; the
                    // posted event and the listener both see that state.
                    savedMessage.sendState = ChatMessage.SendState.IMEMessagePacketSending;
                    Events.MessageUpdatedEvent updatedEvent = new Events.MessageUpdatedEvent();
                    updatedEvent.message = savedMessage;
                    AppState.getSessionHandle().post(updatedEvent);
                    listener.block(savedMessage);
                }
            }
        };
        ChatDatabase.messagePacketDao.savePacketWithCallback(chatMessage,saveListener);
    }



    /**
     * Wraps the emoticon name, plus the image URL when it is not empty, in an emoticon body. The
     * name doubles as the message subject, and the packet goes out through sendBody with body type
     * 17.
     */
    public void sendEmoticon(String code, String toId, String imgUrl, final ResultCallback callback){
        PIMEMessage.BodyEMOTICON.Builder builder = PIMEMessage.BodyEMOTICON.newBuilder();
        builder.setEmoticonName(code);
        if(!TextUtils.isEmpty(imgUrl)){
            builder.setEmoticonUrl(imgUrl);
        }
        sendBody(code,toId,builder.build().toByteString(),17,callback);
    }


    /**
     * Builds a packet of type 0 around an already encoded body and body type, then hands it to
     * sendPacket. srccts is set twice and the later reading stands, and sendPacket replaces it
     * again with its own timestamp.
     */
    private void sendBody(String message,String toId, ByteString body, int bodyType, final ResultCallback callback) {
        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.packetBuilder.setSrcid(ClientSession.rootNode.currentUser.userBuilder.getJid());
        chatMessage.packetBuilder.setDstid(toId);
        chatMessage.subject = message;
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        chatMessage.chatId = toId;
        chatMessage.packetBuilder.setPackettype(0);
        chatMessage.packetBuilder.setBody(body);
        chatMessage.packetBuilder.setBodytype(bodyType);
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        sendPacket(chatMessage,callback);
    }

    /**
     * Encodes the text, plus the mentioned ids only when the list is non-null and non-empty, as
     * body type 0. The raw text is also kept as the subject, and sendPacket does the rest.
     */
    public void sendText(String message, String toId, List<String> ids, final ResultCallback callback) {

        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.packetBuilder.setSrcid(ClientSession.rootNode.currentUser.userBuilder.getJid());
        chatMessage.packetBuilder.setDstid(toId);
        chatMessage.subject = message;
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        chatMessage.chatId = toId;
        chatMessage.packetBuilder.setPackettype(0);
        PIMEMessage.BodyTXT.Builder builder = PIMEMessage.BodyTXT.newBuilder();
        builder.setText(message);
        if(ids !=null && ids.size()>0){
            builder.addAllAtIDs(ids);
        }
        chatMessage.packetBuilder.setBody(builder.build().toByteString());
        chatMessage.packetBuilder.setBodytype(0);
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        sendPacket(chatMessage, callback);
    }

    /**
     * The location body takes lon as its longitude field and lat as latitude, plus the POI name
     * and city. The subject stays empty, and the packet is sent with body type 8.
     */
    public void sendLocation(String toId, double lat, double lon, String poiName, String city, final ResultCallback callback) {
        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.packetBuilder.setSrcid(ClientSession.rootNode.currentUser.userBuilder.getJid());
        chatMessage.packetBuilder.setDstid(toId);
        chatMessage.subject = "";
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        chatMessage.chatId = toId;
        chatMessage.packetBuilder.setPackettype(0);
        PIMEMessage.BodyLOCATION.Builder builder = PIMEMessage.BodyLOCATION.newBuilder();
        builder.setLngt(lon);
        builder.setLat(lat);
        builder.setPoiname(poiName);
        builder.setCity(city);
        chatMessage.packetBuilder.setBody(builder.build().toByteString());
        chatMessage.packetBuilder.setBodytype(8);
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        sendPacket(chatMessage, callback);

    }

    /**
     * Encodes the thumbnail and image URLs with their width and height as body type 2. The result
     * goes through sendPacketWithListener, so it is saved and announced but not sent from here.
     */
    public void sendImage(String thumbUrl, String imgUrl, int width, int height, String toId, final SingleCallback listener){

        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.packetBuilder.setSrcid(ClientSession.rootNode.currentUser.userBuilder.getJid());
        chatMessage.packetBuilder.setDstid(toId);
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        chatMessage.chatId = toId;
        chatMessage.packetBuilder.setPackettype(0);
        PIMEMessage.BodyIMG.Builder builder = PIMEMessage.BodyIMG.newBuilder();
        builder.setThumburl(thumbUrl);
        builder.setImgurl(imgUrl);
        builder.setWidth(width);
        builder.setHeight(height);
        chatMessage.packetBuilder.setBody(builder.build().toByteString());
        chatMessage.packetBuilder.setBodytype(2);
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        sendPacketWithListener(chatMessage,listener);
    }

    /**
     * Encodes the voice URL and its length as body type 2's sibling, body type 1, and passes it to
     * sendPacketWithListener for a local save and listener call.
     */
    public void sendAudio(String voiceUrl, int length, String toId, final SingleCallback listener){

        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.packetBuilder.setSrcid(ClientSession.rootNode.currentUser.userBuilder.getJid());
        chatMessage.packetBuilder.setDstid(toId);
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        chatMessage.chatId = toId;
        chatMessage.packetBuilder.setPackettype(0);
        PIMEMessage.BodyAUD.Builder builder = PIMEMessage.BodyAUD.newBuilder();
        builder.setFileurl(voiceUrl);
        builder.setTimelength(length);
        chatMessage.packetBuilder.setBody(builder.build().toByteString());
        chatMessage.packetBuilder.setBodytype(1);
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        sendPacketWithListener(chatMessage,listener);
    }

    /**
     * Stores videoFilePath as the body's video URL with its duration as body type 7, then saves it
     * through sendPacketWithListener.
     */
    public void sendVideo(String videoFilePath, int timeLength, String toId, final SingleCallback listener) {

        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.packetBuilder.setSrcid(ClientSession.rootNode.currentUser.userBuilder.getJid());
        chatMessage.packetBuilder.setDstid(toId);
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        chatMessage.chatId = toId;
        chatMessage.packetBuilder.setPackettype(0);
        PIMEMessage.BodyVIDEO.Builder builder = PIMEMessage.BodyVIDEO.newBuilder();
        builder.setVideourl(videoFilePath);
        builder.setTimelength(timeLength);
        chatMessage.packetBuilder.setBody(builder.build().toByteString());
        chatMessage.packetBuilder.setBodytype(7);
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        sendPacketWithListener(chatMessage,listener);
    }

    /**
     * Encodes the contact's name and jid as body type 5 and sends it through sendPacket; no
     * subject is set.
     */
    public void sendContactCard(String name, String jid, String toId, final ResultCallback callback) {
        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.packetBuilder.setSrcid(ClientSession.rootNode.currentUser.userBuilder.getJid());
        chatMessage.packetBuilder.setDstid(toId);
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        chatMessage.chatId = toId;
        chatMessage.packetBuilder.setPackettype(0);
        PIMEMessage.BodyVCARD.Builder builder = PIMEMessage.BodyVCARD.newBuilder();
        builder.setName(name);
        builder.setJid(jid);
        chatMessage.packetBuilder.setBody(builder.build().toByteString());
        chatMessage.packetBuilder.setBodytype(5);
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        sendPacket(chatMessage,callback);
    }

    /**
     * Puts the whole jid list into a group-action body, sends it as body type 413 with packet type
     * 0, and goes through sendPacket.
     */
    public void sendGroupMembers(String toId, ArrayList<String> jids, final ResultCallback callback){
        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.packetBuilder.setSrcid(ClientSession.rootNode.currentUser.userBuilder.getJid());
        chatMessage.packetBuilder.setDstid(toId);
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        chatMessage.chatId = toId;
        chatMessage.packetBuilder.setPackettype(0);
        PIMEMessage.BodyGROUPAction.Builder builder = PIMEMessage.BodyGROUPAction.newBuilder();
        builder.addAllJids(jids);
        chatMessage.packetBuilder.setBody(builder.build().toByteString());
        chatMessage.packetBuilder.setBodytype(413);
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        sendPacket(chatMessage,callback);
    }

    /**
     * Sends a single jid in a group-action body with body type 421. Packet type is set to 1 here
     * regardless of the destination string.
     */
    public void sendGroupAction(String toId, String jid, final ResultCallback callback) {

        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.packetBuilder.setSrcid(ClientSession.rootNode.currentUser.userBuilder.getJid());
        chatMessage.packetBuilder.setDstid(toId);
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        chatMessage.chatId = toId;
        chatMessage.packetBuilder.setPackettype(1);
        PIMEMessage.BodyGROUPAction.Builder builder = PIMEMessage.BodyGROUPAction.newBuilder();
        builder.setJid(jid);
        chatMessage.packetBuilder.setBody(builder.build().toByteString());
        chatMessage.packetBuilder.setBodytype(421);
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        sendPacket( chatMessage,callback);
    }

    public void sendGroupInfo(String chatJid, String groupJid, String name, String img, String desc, final ResultCallback callback) {
        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.packetBuilder.setSrcid(ClientSession.rootNode.currentUser.userBuilder.getJid());
        chatMessage.packetBuilder.setDstid(groupJid);
        chatMessage.chatId = groupJid;
        chatMessage.packetBuilder.setPackettype(0);
        chatMessage.packetBuilder.setBodytype(423);
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        PIMEMessage.BodyGROUPAction.Builder actionBuilder = PIMEMessage.BodyGROUPAction.newBuilder();
        actionBuilder.setJid(groupJid);
        PIMEGroup.Group.Builder groupBuilder = PIMEGroup.Group.newBuilder();
        groupBuilder.setGroupJid(groupJid);
        groupBuilder.setName(name);
        groupBuilder.setBigAvatar(img);
        groupBuilder.setSmallAvatar(img);
        actionBuilder.setGroup(groupBuilder);
        chatMessage.packetBuilder.setBody(actionBuilder.build().toByteString());
        // This overwrite must come after the body is built, and it replaces the groupJid
        // destination set at the start.
        chatMessage.packetBuilder.setDstid(chatJid);
        chatMessage.chatId = chatJid;
        sendPacket( chatMessage,callback);

    }


    /**
     * Builds a payment-notice body from fixed title strings, the current time from ContactUtils as
     * a decimal string, and a fixed JSON payload. It sends the result as body type 15 with the
     * given message as subject.
     */
    public void sendPaymentNotice(String message, String toId, final ResultCallback callback) {

        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.packetBuilder.setSrcid(ClientSession.rootNode.currentUser.userBuilder.getJid());
        chatMessage.packetBuilder.setDstid(toId);
        chatMessage.subject = message;
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        chatMessage.chatId = toId;
        chatMessage.packetBuilder.setPackettype(0);
        PIMEMessage.BodyPaymentNotice.Builder builder = PIMEMessage.BodyPaymentNotice.newBuilder();
        builder.setBottomTitle("点击查看详情");
        builder.setTitle("缴费通知");
        long time = ContactUtils.currentTime();
        // The time is stored as the decimal text of the long, for example "1700000000000" for that
        // value.
        builder.setTime(String.valueOf(time));
        builder.setPayload("{\"items\": [{\"content\": \"2016秋季收费项目\",\"title\": \"缴费项目：\"},{\"content\": \"1000.00\",\"title\": \"金额：\"},{\"content\": \"2016-09-10\",\"title\": \"开始时间：\"},{\"content\": \"2019-10-01\",\"title\": \"结束时间：\"},{\"content\": \"网上缴费\",\"title\": \"缴费方式：\"},{\"content\": \"http://203.0.113.10/pay/index.html\",\"title\": \"link\"}]}");
        chatMessage.packetBuilder.setBody(builder.build().toByteString());
        chatMessage.packetBuilder.setBodytype(15);
        chatMessage.packetBuilder.setSrccts(System.currentTimeMillis());
        sendPacket(chatMessage,callback);
    }



    /**
     * stage is 0 when the message is stored locally before the request and 1 for the final result.
     * erroType is 3 on every failure reported in this class and 0 otherwise.
     */
    public interface ResultCallback{
         void block(int stage, boolean result, ChatMessage message,int erroType);
    }

    /**
     * Receives the message once it has been saved with a non-zero row id; it is never called when
     * the save yields row id 0.
     */
    public interface SingleCallback{
        void block(ChatMessage message);
    }

}
