/*
 * Holds one chat's identifiers, status, timestamps and text fields. parseExtra pulls one segment
 * out of a delimited string, and isSuccess checks the status together with the chat id.
 */
package unnamed;

import android.text.TextUtils;

public class ChatInfo {

    /**
     * Starts at a value other than "0", so isSuccess stays false until a status of "0" is set.
     */
    private String statusCode = "noFound";
    private String remark;
    private String extra = "";
    private String title;
    private long updateTime;
    private long createTime;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getExtra() {
        return extra;
    }

    public void parseExtra(String str){
        // Splits on the literal "-*-" and keeps the second piece only when there are at least
        // three: "a-*-b-*-c" gives "b", while "a-*-b-*-" gives "" because split drops trailing
        // empty pieces.
        String tmpStr[] = str.split("-\\*-");
        if (tmpStr.length >= 3) {
            extra = tmpStr[1];
        }else{
            extra = "";
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    private String chatId;

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean isSuccess() {
        return "0".equals(statusCode) && !TextUtils.isEmpty(chatId);
    }
}
