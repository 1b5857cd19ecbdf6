/*
 * Pairs a group-JIDs request with a conversation manager, each created per bundle.
 */
package unnamed;

public class ConfigBundle {

    public GroupJidsRequest state = new GroupJidsRequest();
    public ConversationManager settings = new ConversationManager();
}
