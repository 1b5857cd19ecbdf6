/*
 * Plain holder for a user's jid, username and display nickname; each field is filled separately
 * and stays null until then.
 */
package unnamed;

public class AccountInfo {
    public String jid;

    public String username;

    public String nickname;
}
