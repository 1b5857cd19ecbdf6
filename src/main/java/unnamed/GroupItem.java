/*
 * A serializable list entry holding contact and group fields. Entries are ordered by their sort
 * flag and matched on jid, type and group jid.
 */
package unnamed;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;
import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

import java.io.Serializable;

public class GroupItem implements Serializable,Comparable{

    public String id;
    public String phone;
    public String email;
    public int type;
    public long sortOrder = 111111111111l;
    public String sortFlag = "0";
    public PIMEGroup.Group group;
    public String initial;

    public String lastTime;
    public String name;
    public String photoUrl;
    public String thumbUrl;
    public String jid;
    public int unreadCount = 0;
    public String extra;
    public String pinyin;
    public String unreadFlag;
    public String lastMessage;
    public String remark;
    public String summary;
    public PIMEMessage.BodyGROUPAction action;

    @Override
    public int compareTo(Object object) {
        final GroupItem group = (GroupItem) object;
        // Ranks "0" first, "-1" last, and anything else, null included, in between: flags "-1",
        // "7", "0" sort to "0", "7", "-1".
        return flagRank(sortFlag) - flagRank(group.sortFlag);
    }

    private static int flagRank(String flag) {
        return "0".equals(flag) ? 0 : ("-1".equals(flag) ? 2 : 1);
    }

    @Override
    public boolean equals(Object object){
        // A null jid here, a null group on either side, or an argument that is not a GroupItem can
        // throw instead of returning false.
        return this.jid.equals(((GroupItem)object).jid) && ((GroupItem)object).type == this.type && this.group.getGroupJid().equals(((GroupItem)object).group.getGroupJid());
    }
}
