/*
 * Concrete chat message that adds a settable boolean flag to the base fields.
 */
package unnamed;

public class ChatMessage2 extends BaseChatMessage {

    private boolean flag;

    public ChatMessage2() {

    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
