/*
 * Holds one group's server record, jid, name and initial, and orders groups by initial, then by
 * name.
 */
package unnamed;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;

/**
 * 群：服务器的群记录在detail中，另有群jid、群名和排序用的首字母
 */
public class GroupInfo implements Comparable<GroupInfo> {
    public PIMEGroup.GroupActionRsp.Builder detail = PIMEGroup.GroupActionRsp.newBuilder();
    public String groupJid;
    public String name;
    public String firstLetter;

    /**
     * By first letter, "#" last, then by name.
     */
    @Override
    public int compareTo(GroupInfo other) {
        // A missing initial counts as "#", so with the checks below it sorts after every lettered
        // group.
        String a = firstLetter == null ? "#" : firstLetter;
        String b = other.firstLetter == null ? "#" : other.firstLetter;
        if (!a.equals(b)) {
            if ("#".equals(a)) {
                return 1;
            }
            if ("#".equals(b)) {
                return -1;
            }
            return a.compareTo(b);
        }
        // With the same initial, the names decide; a null name compares as the text "null".
        return String.valueOf(name).compareTo(String.valueOf(other.name));
    }
}
