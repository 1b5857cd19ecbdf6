/*
 * Passes a message batch to a new ConversationController on each request. refresh loads the latest
 * page and then posts a RefreshEvent on the shared EventBus; load forwards a request for earlier
 * messages to the caller's callback. setConversation has to be called first, because both methods
 * copy the current field into the controller they create.
 */
package com.dalsalix.messenger.ui.conversation;

import java.util.List;

import unnamed.ChatMessage;
import unnamed.ChatMessageBatch;
import unnamed.ConversationController;
import unnamed.EventBus;
import unnamed.GroupEvents;

public class ConversationHelper {
    public ChatMessageBatch conversation;
    public String draft = "";

    public void setConversation(ChatMessageBatch conversation) {
        this.conversation = conversation;
    }

    public void refresh() {
        ConversationController convo = new ConversationController();
        convo.conversation = conversation;

        convo.loadLatestMessages(new ConversationController.PageCallback() {
            @Override
            public void onPage(boolean hasEarlier, boolean onRefresh, List<ChatMessage> messages) {
                // The page arguments are not used here; the only effect is the posted event.
                EventBus.getInstance().post(new GroupEvents.RefreshEvent());
            }
        });
    }

    /**
     * A new ConversationController is created on each call, so this helper keeps no paging state
     * between calls.
     */
    public void load(ConversationController.ListCallback callback) {
        ConversationController convo = new ConversationController();
        convo.conversation = conversation;
        convo.loadEarlierMessages(callback);
    }
}
