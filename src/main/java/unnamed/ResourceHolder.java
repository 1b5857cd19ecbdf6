/*
 * Wraps one contact list created with each holder.
 */
package unnamed;

public class ResourceHolder {

    public ContactList contactList = new ContactList();

}
