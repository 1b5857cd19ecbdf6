/*
 * Serializable row for one user or group search hit; isGroup tells the two apart and isContact
 * defaults to 0.
 */
package unnamed;

import java.io.Serializable;

public class UserSearchResult implements Serializable {
    public String jid;
    public String name;
    public Boolean isGroup;//如果为群组，name=groupName
    public int isContact=0;//非联系人0，联系人1
    public String avatarUrl;
}
