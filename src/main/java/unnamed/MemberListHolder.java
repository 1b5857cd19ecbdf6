/*
 * Wraps a list of GroupItem members, keeping the list that was passed in.
 */
package unnamed;

import java.util.List;

public class MemberListHolder {
    public List<GroupItem> members;

    public MemberListHolder(List<GroupItem> members) {
        this.members = members;
    }
}
