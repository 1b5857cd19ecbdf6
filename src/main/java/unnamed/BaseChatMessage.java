/*
 * Holds the fields shared by chat messages. The type field stores a MessageType ordinal as a plain
 * int. equals and hashCode also leave type and extra out.
 */
package unnamed;

public abstract class BaseChatMessage {
    /**
     * 发送者
     */
    protected String sender;
    /**
     * 文本内容
     */
    protected String text;
    /**
     * 发送时间
     */
    protected long time;

    /**
     * Defaults to PUBLIC_MSG_TYPE, ordinal 0. Because stored values are ordinals, reordering the
     * enum constants would change what existing numbers mean.
     */
    protected int type = MessageType.PUBLIC_MSG_TYPE.ordinal();
    /**
     * 附加信息
     */
    protected String extra;
    public enum MessageType{
        /**
         * 群聊消息
         */
        PUBLIC_MSG_TYPE,
        /**
         * 私聊消息
         */
        PRIVATE_MSG_TYPE,
        /**
         * 广播消息
         */
        BROCAST_MSG_TYPE
    }
    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

    public String getText() {
        return text;
    }
    public void setType(int type) {
        this.type = type;
    }
    public int getType() {
        return type;
    }

    /**
     * Two messages from the same sender at the same time are equal even with different text.
     * hashCode uses the same sender and time.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }
        if (o == null){
            return false;
        }
        // Exact class match, so two different subclasses with the same sender and time are still
        // unequal.
        if (getClass() != o.getClass()){
            return false;
        }
        final BaseChatMessage other = (BaseChatMessage) o;
        // A null sender matches only another null sender.
        if (this.sender == null){
            if (other.sender != null){
                return false;
            }
        }else if (!this.sender.equals(other.sender)){
            return false;
        }
        if (this.time != other.time){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = sender == null ? 0 : sender.hashCode();
        // XORs the high and low 32 bits of time to fold the long into an int, then combines it
        // with the sender hash using the multiplier 31.
        result = 31 * result + (int) (time ^ (time >>> 32));
        return result;
    }
}
