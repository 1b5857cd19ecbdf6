package unnamed;

/**
 * 用户名片（vCard）：来自名片接口，存在IMEVCard表中
 */
public class UserInfo2 {
    public String jid;
    public String username;
    public String nickname;
    public String fn;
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
    public int status;
    public String parentId;
    public String cts;
}
