/*
 * Loads an organisation's member list from the local database first. A non-empty cached list is
 * posted as an OrgListEvent through AppState's session handle; otherwise the group manager is
 * asked to load it.
 */
package unnamed;

import com.dalsalix.messenger.ui.contact.NameLabel;

import java.util.List;

public class ContactLoadTask implements Runnable {

    private NameLabel contact = null;

    public ContactLoadTask(NameLabel contact) {
        this.contact = contact;
    }

    @Override
    public void run() {
        // A null contact queries with the key "-1".
        String key = contact == null ? "-1" : contact.name;
        List<GroupInfo2> list = ChatDatabase.vCardDao.queryOrgMembers(key);
        if (list != null && list.size() > 0) {//缓存有数据的
            ContactEvents.OrgListEvent event = new ContactEvents.OrgListEvent(
                    key, list);
            AppState.getSessionHandle().post(event);
        } else {
            ClientSession.rootNode.groupManager.loadOrgList(key);
        }
    }
}
