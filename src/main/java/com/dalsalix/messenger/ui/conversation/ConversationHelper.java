package com.dalsalix.messenger.ui.conversation;

import java.util.List;

import unnamed.ChatMessage;
import unnamed.ChatMessageBatch;
import unnamed.ConversationMessages;
import unnamed.EventBus;
import unnamed.GroupEvents;

/**
 * Holds the current session and its draft text.
 */
public class ConversationHelper {
    public ChatMessageBatch conversation;
    public String draft = "";

    public void setConversation(ChatMessageBatch conversation) {
        this.conversation = conversation;
    }

    /**
     * Loads the latest page, but the messages passed back are ignored. Subscribers only get a
     * ConversationRefreshEvent and must reload the data themselves.
     */
    public void refresh() {
        ConversationMessages convo = new ConversationMessages();
        convo.conversation = conversation;

        convo.loadLatestMessages(new ConversationMessages.PageCallback() {
            @Override
            public void onPage(boolean hasEarlier, boolean onRefresh, List<ChatMessage> messages) {
                EventBus.getInstance().post(new GroupEvents.ConversationRefreshEvent());
            }
        });
    }

    /**
     * A new ConversationMessages is created on each call, so this helper keeps no paging state
     * between calls.
     */
    public void load(ConversationMessages.ListCallback callback) {
        ConversationMessages convo = new ConversationMessages();
        convo.conversation = conversation;
        convo.loadEarlierMessages(callback);
    }
}
