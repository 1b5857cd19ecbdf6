/*
 * Plain payload classes posted through AppState's session handle to announce conversation and
 * message changes; string ids default to empty and object fields to null.
 */
package unnamed;

public class Events {
    //添加消息，内容变化
    public static class ConversationUpdatedEvent {
        public ChatMessageBatch conversation;
    }

    public static class ConversationRemovedEvent {
        public String otherId = "";
    }

    public static class ConversationClearedEvent {
        public String otherId = "";
    }
    public static class UserChangedEvent {
        public String jid = "";
    }

    public static class RefreshEvent {

    }
    public static class MessageAddedEvent {
        public ChatMessage message;
    }

    public static class MessageUpdatedEvent {
        public ChatMessage message;
    }

    public static class MessageListChangedEvent {

    }
    /**
     * ConversationController fills otherId only after saving a sent message; posts after parsing
     * fetched packets keep the empty default.
     */
    public static class ConversationChangedEvent {
        public String otherId = "";
    }

    /**
     * Carries a message together with a list position, which starts at 0.
     */
    public static class MessageResult {
        public ChatMessage message;
        public int position = 0;
    }


    public static class ReloadEvent {

    }



    public static class SyncStartedEvent {
    }



}
