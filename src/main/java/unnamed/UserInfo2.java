package unnamed;

/**
 * 用户名片（vCard）：来自名片接口，存在IMEVCard表中
 */
public class UserInfo2 {
    public String jid;
    public String username;
    public String nickname;
    /**
     * The name shown for the user (the card's formatted name), or a group's name.
     */
    public String name;
    public String markname;
    public String phone;
    public String mobile;
    public String email;
    public String photoUrl;
    public String thumbUrl;
    public String signature;
    public String userDescription;
    public String gender;
    public String idPath;
    public String orgName;
    /**
     * status and category are ints, so a value the source leaves out reads as 0, the same as a
     * real 0.
     */
    public int status;
    public String parentId;
    public String cts;
    public String department;
    public String accountType;
    /**
     * A group's category when the record stands for a group (2: class group).
     */
    public int category;
}
