package unnamed;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEGroup;

/**
 * 群：服务器的群记录在detail中，另有群jid、群名和排序用的首字母
 */
public class GroupInfo {
    public PIMEGroup.GroupActionRsp.Builder detail = PIMEGroup.GroupActionRsp.newBuilder();
    public String groupJid;
    public String name;
    public String firstLetter;
}
