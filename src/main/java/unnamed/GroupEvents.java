/*
 * Data classes with public fields that group code posts through the session event handle to report
 * results such as member lists, admin lists, group details and refresh signals.
 */
package unnamed;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;

import java.util.ArrayList;
import java.util.List;

public class GroupEvents {

    public static class NamePairEvent {
        public String key;
        public String value;

        public NamePairEvent(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class JidEvent {
        public String jid = null;

        public JidEvent(String jid) {
            this.jid = jid;
        }
    }

    public static class PacketListEvent {
        public List<ChatMessage> packets;

        public PacketListEvent(List<ChatMessage> packets) {
            this.packets = packets;
        }
    }

    public static class GroupMembersEvent {
        public ArrayList<ContactEntry> members;
        public String groupJid;

        /**
         * The argument order is group JID first, then members, the reverse of the field order.
         */
        public GroupMembersEvent(String groupJid, ArrayList<ContactEntry> members) {
            this.members = members;
            this.groupJid = groupJid;
        }
    }

    public static class GroupAdminsEvent {
        public String groupJid;
        /**
         * Filled with the user list of the admin-list response after each listed user's role has
         * been stored.
         */
        public List<PIMEGroup.GroupUser> admins;

        public GroupAdminsEvent(String groupJid, List<PIMEGroup.GroupUser> admins) {
            this.groupJid = groupJid;
            this.admins = admins;
        }
    }

    public static class ResultEvent {
        public ResultCode result;
    }


    public static class GroupInfoEvent {
        /**
         * Holds the server's ret on a response; group requests use 2 when a refreshed response
         * fails to process and 3 for RPC errors or when a loaded response fails to parse, with
         * group null in those cases.
         */
        public int ret = -1;
        public String groupJid = null;
        public PIMEGroup.Group group = null;

        public GroupInfoEvent(int ret, String groupJid, PIMEGroup.Group group) {
            this.ret = ret;
            this.groupJid = groupJid;
            this.group = group;
        }
    }

    public static class TextEvent {
        public String text = "";
    }

    public static class RefreshEvent {
    }

    public static class JidOnlyEvent {
        public String jid;

        public JidOnlyEvent(String jid) {
            this.jid = jid;
        }
    }
}
