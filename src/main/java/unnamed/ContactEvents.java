/*
 * Plain event objects for contact and organisation lists; the organisation loader posts
 * OrgResultEvent with a row count, the org id and a result code.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ContactEvents {

    public static class ContactListChanged {
    }

    public static class OrgListEvent {
        public String orgId;
        public List<GroupInfo2> items = new ArrayList<>();

        public OrgListEvent(String orgId, List<GroupInfo2> items) {
            this.orgId = orgId;
            this.items = items;
        }
    }

    /**
     * count is -1 with a null orgId when loading failed and no stored rows could be read.
     */
    public static class OrgResultEvent {
        public int count = 0;
        public String orgId;
        public ResultCode status = ResultCode.ERROR;

        public OrgResultEvent(int count, String orgId, ResultCode status) {
            this.count = count;
            this.orgId = orgId;
            this.status = status;
        }
    }
}
