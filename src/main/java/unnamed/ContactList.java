/*
 * Holds a mutable list of UserSession2 contacts, looks one up by jid with a linear scan, and sorts
 * the list in place with ContactComparator.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactList {
    public List<UserSession2> contacts  = new ArrayList<>();

    /**
     * Returns the first contact whose jid equals the argument, or null for a null or empty jid or
     * for no match. Each contact's jid must be non-null, because equals is called on it.
     */
    public UserSession2 findContactByJid(String jid) {
        if (!TextUtils.isEmpty(jid)) {
            for (UserSession2 c : contacts) {
                if (c.userBuilder.getJid().equals(jid)) return c;
            }
            return null;
        }
        return null;
    }
    public List<UserSession2> getSortedContacts() {
        ContactComparator comparator = new ContactComparator();
        // 原地排序并返回同一列表
        Collections.sort(contacts, comparator);
        return contacts;
    }

}
