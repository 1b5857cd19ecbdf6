package unnamed;

import java.util.Comparator;

/**
 * Orders UserSession2 by the phone field, then by email; both must be non-null.
 */
public class ContactComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return compareContacts((UserSession2 )o1, (UserSession2)o2);
    }

    // "@" sorts before everything, "#" after everything
    public int compareContacts(UserSession2 o1, UserSession2 o2) {
        int result = 0;
        // When both sides are "@" or both are "#", the email decides the order.
        if (!o1.phone.equals(o2.phone) && (o1.phone.equals("@") || o2.phone.equals("#"))) {
            result = -1;
        } else if (!o1.phone.equals(o2.phone) && (o1.phone.equals("#") || o2.phone.equals("@"))) {
            result = 1;
        } else {
            result = o1.phone.compareTo(o2.phone);
            if (result == 0) {
                result = o1.email.compareTo(o2.email);
            }
        }
        return result;
    }
}
