package unnamed;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEConversation;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近会话列表中的一个会话：会话记录、本地库中的同步状态及已加载的消息
 */
public class ChatMessageBatch implements Comparable<ChatMessageBatch> {

    public PIMEConversation.Conversation.Builder conversation = PIMEConversation.Conversation.newBuilder();

    /**
     * Row id in IMEConversation; 0 until the row is read back.
     */
    public int id;
    public long maxServerId;
    public long maxSyncId;
    public long lastPacketTime;
    public long topTime;
    public long lastSyncWithServer;
    public boolean inserted;
    public long timestamp;

    public int unreadCount;
    public long maxCts;
    public long updatedAt;
    public long loadTime;
    public boolean loaded;
    public int syncPosition;
    public String syncMarker = "";
    public ChatMessage latestMessage;

    private List<ChatMessage> messages = new ArrayList<>();

    /**
     * 群会话的jid带有#muc@
     */
    public static boolean isGroupJid(String jid) {
        return jid != null && jid.contains("#muc@");
    }

    public boolean isGroup() {
        return isGroupJid(conversation.getOtherid());
    }

    public List<ChatMessage> messages() {
        return messages;
    }

    public void setPackets(List<ChatMessage> packets) {
        messages = new ArrayList<>(packets);
    }

    public int indexOf(ChatMessage message) {
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage m = messages.get(i);
            if (m == message || (message.status != 0 && m.status == message.status)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 重新计算未读数：对方发来的、服务器id大于已读最大id的消息
     */
    public void reloadUnread() {
        if (ChatDatabase.messagePacketDao == null) {
            return;
        }
        MessagePacketDatabase.queryNewerPacketsFromOthers(new MessagePacketDatabase.PacketsListener() {
            @Override
            public void onNewerPackets(long count, List<ChatMessage> packets) {
                unreadCount = (int) count;
            }
        }, conversation.getOtherid(), ClientSession.rootNode.currentUser.userBuilder.getJid(), conversation.getReadmaxid());
    }

    /**
     * 消息变动后更新最新一条消息和未读数
     */
    public void refresh() {
        for (ChatMessage m : messages) {
            if (latestMessage == null || m.packetBuilder.getServerid() >= latestMessage.packetBuilder.getServerid()) {
                latestMessage = m;
            }
        }
        reloadUnread();
    }

    /**
     * 置顶的在前，其余按最新消息时间从新到旧
     */
    @Override
    public int compareTo(ChatMessageBatch other) {
        if (conversation.getFixedtop() != other.conversation.getFixedtop()) {
            return conversation.getFixedtop() == 1 ? -1 : 1;
        }
        return Long.compare(other.lastTime(), lastTime());
    }

    private long lastTime() {
        return Math.max(maxCts, conversation.getUts());
    }
}
