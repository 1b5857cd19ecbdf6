package unnamed;

public class GroupInfo2 {
    public String groupId; //群组ID
    public String groupName; //群组名称
    public String avatarUrl; //群头像
    public String announcement; //群公告
    /**
     * Zero until set.
     */
    public int memberCount = 0;	//群成员
}
