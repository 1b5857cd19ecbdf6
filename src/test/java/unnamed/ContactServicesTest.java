/*
 * Runs the contact, search, friend-request and profile services against stub server state while
 * signed in as the first account. Results are read from client stores, such as
 * ChatDatabase.vCardDao and the rootNode config, or straight from session.servers.state.
 * StubSession.switchTo signs in as the receiving account partway through a test. Some fields carry
 * other data than their names suggest: GroupInfo2.avatarUrl holds the school name and announcement
 * holds a jid. GroupItem.unreadFlag holds the request message and thumbUrl holds the handle used
 * to answer the request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.ContactStub;

/** The contact, search, profile and invitation services against the stub iq API. */
@RunWith(RobolectricTestRunner.class)
public class ContactServicesTest {

    /**
     * The jids are shared with GroupTasksTest, so both tests refer to the same stub accounts.
     */
    static final String ZHANGSAN = GroupTasksTest.ZHANGSAN;
    static final String LISI = GroupTasksTest.LISI;
    static final String WANGWU = GroupTasksTest.WANGWU;

    /**
     * Every test starts signed in as the first account. The rule also exposes the running servers
     * as session.servers.
     */
    @Rule
    public final StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    /** The organisation page loads its top level, then a class's members. */
    @Test
    public void orgTreeIsLoadedLevelByLevel() throws Exception {
        // Loads the top level of the tree under parent "-1". The single row stored there carries
        // the school name in avatarUrl.
        new ContactLoadTask(null).run();
        StubSession.until(() -> ChatDatabase.vCardDao.queryOrgMembers("-1").size() == 1);
        assertEquals("示范学校", ChatDatabase.vCardDao.queryOrgMembers("-1").get(0).avatarUrl);

        // The query right after needs no wait, so the class's members are stored by the time
        // loadOrgList returns.
        ClientSession.rootNode.groupManager.loadOrgList("111");

        List<GroupInfo2> members = ChatDatabase.vCardDao.queryOrgMembers("111");
        List<String> jids = new ArrayList<>();
        // announcement holds each member's jid.
        for (GroupInfo2 member : members) {
            jids.add(member.announcement);
        }
        assertTrue(jids.contains(ZHANGSAN) && jids.contains(LISI));
    }

    /** The contact list is the user's roster. */
    @Test
    public void contactsAreTheRoster() throws Exception {
        // The roster is filled asynchronously. The test waits for a friend to appear, while an
        // account that is not a friend stays absent.
        new SyncManager().fetchUserInfo();

        StubSession.until(() -> ClientSession.rootNode.getConfig().findContactByJid(LISI) != null);
        assertEquals(null, ClientSession.rootNode.getConfig().findContactByJid(WANGWU));
    }

    /** The exact account search marks the results that are already contacts. */
    @Test
    public void searchFindsAccountsAndMarksContacts() throws Exception {
        new SyncManager().fetchUserInfo();
        StubSession.until(() -> ClientSession.rootNode.getConfig().findContactByJid(LISI) != null);
        UserSearcher searcher = new UserSearcher();

        // Searches by username and by phone number. isContact is 1 for a roster member and 0
        // otherwise, and an unknown term gives an empty list.
        ArrayList<UserSearchResult> lisi = searcher.searchUsersRemote("lisi");
        ArrayList<UserSearchResult> wangwu = searcher.searchUsersRemote("13800000003");

        assertEquals(LISI, lisi.get(0).jid);
        assertEquals(1, lisi.get(0).isContact);
        assertEquals(WANGWU, wangwu.get(0).jid);
        assertEquals(0, wangwu.get(0).isContact);
        assertTrue(searcher.searchUsersRemote("nobody").isEmpty());
    }

    /** A friend request sent from search, accepted on the other side's invitations. */
    @Test
    public void friendRequestAcceptedMakesFriends() throws Exception {
        // Sends a friend request with a greeting. switchTo then signs in as the receiver, so
        // fetchDealMessages lists that account's incoming requests.
        new UserSyncService().sendMessage(WANGWU, "我是张三");
        StubSession.switchTo("wangwu", "wang1234");

        ArrayList<GroupItem> invites = new UserSyncService().fetchDealMessages();
        assertEquals(1, invites.size());
        assertEquals(ZHANGSAN, invites.get(0).jid);
        assertEquals("我是张三", invites.get(0).unreadFlag);

        // Calling deleteFriend with the request's thumbUrl accepts it, so afterwards both accounts
        // list each other as friends.
        new UserSyncService().deleteFriend(invites.get(0).thumbUrl);

        assertTrue(session.servers.state.account(WANGWU).friends.contains(ZHANGSAN));
        assertTrue(session.servers.state.account(ZHANGSAN).friends.contains(WANGWU));
    }

    /** A declined request keeps its answer; clearing empties the list. */
    @Test
    public void declinedRequestIsAnsweredAndClearingEmptiesTheList() throws Exception {
        new UserSyncService().sendMessage(WANGWU, "我是张三");
        StubSession.switchTo("wangwu", "wang1234");
        UserSyncService service = new UserSyncService();

        // Declining with a reason makes the stub store status 2 and that reason, and no friendship
        // is made.
        service.refuseFriendRequest(service.fetchDealMessages().get(0).thumbUrl, "不认识");

        ContactStub.FriendRequest declined = session.servers.state.contacts.requests().get(0);
        assertEquals(2, declined.status);
        assertEquals("不认识", declined.receiverMessage);
        assertFalse(session.servers.state.account(WANGWU).friends.contains(ZHANGSAN));
        // Clearing removes every request, so a fresh fetch comes back empty.
        service.clearDealMessages();
        assertTrue(service.fetchDealMessages().isEmpty());
    }

    /** The profile's remark, then deleting the friend. */
    @Test
    public void remarkIsSavedAndDeletingEndsTheFriendship() throws Exception {
        UserSyncService service = new UserSyncService();

        // Saves the remark on the server first. syncFriend then ends the friendship on both sides,
        // while the stored remark remains.
        service.updateRemark(LISI, "老李");
        service.syncFriend(LISI);

        assertEquals("老李", session.servers.state.contacts.remark(ZHANGSAN, LISI));
        assertFalse(session.servers.state.account(ZHANGSAN).friends.contains(LISI));
        assertFalse(session.servers.state.account(LISI).friends.contains(ZHANGSAN));
    }

    /** The card the profile shows. */
    @Test
    public void profileCardComesFromTheUserCard() throws Exception {
        // The profile card gives the name, phone and organisation name stored for that account.
        UserInfo2 card = StubSession.card(LISI);

        assertEquals("李四", card.name);
        assertEquals("13800000002", card.phone);
        assertEquals("一年级一班", card.orgName);
    }
}
