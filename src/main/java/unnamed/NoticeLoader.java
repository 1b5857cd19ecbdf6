/*
 * Loads every conversation for an account that has a peer id. It adds each peer id to the
 * request's jid list and attaches that peer's recent messages to the conversation. The rebuilt
 * list and the conversations are then written back to the request. All work runs synchronously on
 * the caller's thread, and the callback helpers run their callbacks at once.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 将账号下各会话的对方ID合并到请求的jid列表中，并为这些会话加载最近的消息
 *
 */
public class NoticeLoader {

    public interface Callback {
        void onDone();
    }

    /**
     * 合并会话jid到请求中，加载会话消息后把会话列表交给请求
     * @param request 请求参数包含jid信息，即群的ID
     * @param account 当前用户ID
     */
    public void refreshNotices(final GroupJidsRequest request, String account) {
        List<ChatMessageBatch> conversations = ConversationDbHelper.getConversations(account); //得到该账号中的所有会话信息
        List<String> groupJids = request.conversation.getJidsList();
        // Copying keeps the request's own list intact until it is replaced in one step below.
        List<String> newGroupJids = new ArrayList<>(groupJids);
        List<ChatMessageBatch> rooms = new ArrayList<>();
        for (ChatMessageBatch conversation : conversations) {
            // Conversations without a peer id are left out of both the jid list and the results.
            if (!TextUtils.isEmpty(conversation.conversation.getOtherid())) {
                // Ids already in the request are appended again; the list is not de-duplicated.
                newGroupJids.add(conversation.conversation.getOtherid());
                List<ChatMessage> messages = MessagePacketDatabase.getRecentPackets(conversation.conversation.getOtherid());
                // A null result keeps whatever packets the conversation already had before
                // refresh.
                if (messages != null) {
                    conversation.setPackets(messages);
                }
                conversation.refresh();
                rooms.add(conversation);
            }
        }
        request.conversation.clearJids();
        request.conversation.addAllJids(newGroupJids);
        // Runs an empty callback immediately, so it has no effect on the request.
        this.notifyDone();
        // Results are set before done is flagged, so a reader that sees done also finds the
        // results.
        request.setResults(rooms);
        request.done = true;
    }

    /**
     * 立即调用回调的onDone()
     */
    public void invokeCallback(final Callback cb) {
        cb.onDone();
    }

    public void invokeCallbackDeferred(final Callback callback) {
        // Despite the name, runs the callback right away on the caller's thread, the same as
        // invokeCallback.
        callback.onDone();
    }

    public void notifyDone() {
        invokeCallback(new Callback() {
            @Override
            public void onDone() {

            }
        });
    }

    public void notifyFinished() {
        invokeCallbackDeferred(new Callback() {
            @Override
            public void onDone() {

            }
        });
    }
}
