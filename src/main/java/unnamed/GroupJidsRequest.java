/*
 * Holds the state of the recent-conversation list and turns server conversation records into
 * ChatMessageBatch entries, one per record, kept in input order.
 */
package unnamed;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEConversation;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近会话列表的状态：会话按顺序排列，其对方jid按同样顺序记在conversation的jids中
 */
public class GroupJidsRequest {

    public List<ChatMessageBatch> sessions = new ArrayList<ChatMessageBatch>();
    public PIMEMessage.BodyGROUPAction.Builder conversation = PIMEMessage.BodyGROUPAction.newBuilder();
    public boolean done;

    public void setResults(List<ChatMessageBatch> results) {
        // Keeps the given list itself rather than a copy, and leaves conversation untouched, so
        // its jids no longer line up if the new order differs.
        this.sessions = results;
    }

    /**
     * 把服务器返回的会话记录包装成会话
     */
    public static List<ChatMessageBatch> toBatches(ArrayList<PIMEConversation.Conversation> conversations) {
        List<ChatMessageBatch> batches = new ArrayList<ChatMessageBatch>();
        for (PIMEConversation.Conversation c : conversations) {
            ChatMessageBatch batch = new ChatMessageBatch();
            // mergeFrom copies the record's fields into the batch's own builder; an empty input
            // gives an empty list.
            batch.conversation.mergeFrom(c);
            batches.add(batch);
        }
        return batches;
    }
}
