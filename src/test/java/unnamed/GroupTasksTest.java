/*
 * Exercises the group tasks of the detail, member and admin screens against the stub IM server.
 * Each test creates a group through createGroup, runs one task synchronously and reads its reply
 * from StubSession.Replies. It then checks both the stub's server-side group and the local
 * database or network cache. StubSession.switchTo changes the signed-in account, so the order of
 * switches decides who acts. The tests pin the reply codes: 0 for create, rename and approval, 2
 * for leaving, 4 for the nickname, and 414 or 415 echoed back with a boolean "result" in the data
 * bundle for admin changes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

import stubserver.GroupStub;

/** The group tasks of the detail, member and admin screens against the stub IM server's groups. */
@RunWith(RobolectricTestRunner.class)
public class GroupTasksTest {

    /**
     * Shared jids; other tests read these as the accounts of the stub server.
     */
    public static final String ZHANGSAN = "100001@chatapp.example";
    public static final String LISI = "100002@chatapp.example";
    public static final String WANGWU = "100003@chatapp.example";

    @Rule
    public final StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    /** What the create-group screen runs once members are picked. */
    public static String createGroup(String name, String... members) throws Exception {
        // The owner and each member each go through StubSession.card before the create task runs.
        StubSession.card(ZHANGSAN);
        for (String jid : members) {
            StubSession.card(jid);
        }
        StubSession.Replies replies = new StubSession.Replies();
        // The owner is not in the member list; the server-side check below expects it to be added
        // first anyway.
        new GroupPicShareTask(replies.handler, name, new ArrayList<>(Arrays.asList(members))).run();
        Message reply = replies.next();
        assertEquals(0, reply.what);
        // Success is code 0, and obj is a Bundle that holds the new group's jid under "groupJID".
        return ((Bundle) reply.obj).getString("groupJID");
    }

    @Test
    public void createdGroupIsStoredWithItsMembersAndOwner() throws Exception {
        String groupJid = createGroup("三年级家长", LISI, WANGWU);

        GroupStub.Group onServer = session.servers.state.groups.group(groupJid);
        assertEquals(ZHANGSAN, onServer.ownerJid);
        // The order matters: owner first, then the members in the order they were passed.
        assertEquals(Arrays.asList(ZHANGSAN, LISI, WANGWU), new ArrayList<>(onServer.members.keySet()));
        assertEquals("三年级家长", ChatDatabase.groupNoticeDao.getGroup(groupJid).name);
        // The new group must reach both the local database and the network cache.
        assertEquals("三年级家长", ClientSession.rootNode.getNetwork().getCachedGroup(groupJid).name);
    }

    @Test
    public void renameReachesTheServerAndTheLocalGroup() throws Exception {
        // An empty name is accepted at creation; the rename then gives the group its name.
        String groupJid = createGroup("", LISI);
        StubSession.Replies replies = new StubSession.Replies();

        new GroupRenameTask(groupJid, "周末读书会", replies.handler).run();

        // The server is updated by the time the reply arrives, but the local row catches up later,
        // hence the wait.
        assertEquals(0, replies.next().what);
        assertEquals("周末读书会", session.servers.state.groups.group(groupJid).name);
        StubSession.until(() -> "周末读书会".equals(ChatDatabase.groupNoticeDao.getGroup(groupJid).name));
    }

    @Test
    public void ownerLeavingDismissesTheGroup() throws Exception {
        String groupJid = createGroup("班委", LISI, WANGWU);
        StubSession.Replies replies = new StubSession.Replies();

        // The true flag, used by the owner, dismisses the group. The server keeps it flagged
        // isDeleted 1, while the local row is removed.
        new GroupLeaveTask(replies.handler, groupJid, true).run();

        assertEquals(2, replies.next().what);
        assertEquals(1, session.servers.state.groups.group(groupJid).isDeleted);
        assertEquals(null, ChatDatabase.groupNoticeDao.getGroup(groupJid));
    }

    @Test
    public void memberLeavingKeepsTheGroupForTheOthers() throws Exception {
        String groupJid = createGroup("班委", LISI, WANGWU);
        // The member, not the owner, leaves, with the flag false.
        StubSession.switchTo("lisi", "lisi1234");
        StubSession.Replies replies = new StubSession.Replies();

        new GroupLeaveTask(replies.handler, groupJid, false).run();

        assertEquals(2, replies.next().what);
        GroupStub.Group onServer = session.servers.state.groups.group(groupJid);
        assertEquals(0, onServer.isDeleted);
        // Only the leaver is dropped, and the rest keep their order.
        assertEquals(Arrays.asList(ZHANGSAN, WANGWU), new ArrayList<>(onServer.members.keySet()));
    }

    /** The member screen's admin item, then the admin screen's removal. */
    @Test
    public void ownerMakesAndUnmakesAnAdmin() throws Exception {
        String groupJid = createGroup("班委", LISI, WANGWU);
        StubSession.Replies replies = new StubSession.Replies();

        // 414 adds an admin and 415 removes one. The reply's what echoes the operation code, and
        // the outcome is in the data bundle rather than in obj.
        new GroupOperationTask(replies.handler, 414, LISI, groupJid).run();
        Message made = replies.next();
        assertEquals(414, made.what);
        assertTrue(made.getData().getBoolean("result"));
        assertTrue(session.servers.state.groups.group(groupJid).admins.contains(LISI));

        new GroupOperationTask(replies.handler, 415, LISI, groupJid).run();
        assertTrue(replies.next().getData().getBoolean("result"));
        assertFalse(session.servers.state.groups.group(groupJid).admins.contains(LISI));
    }

    @Test
    public void aPlainMemberCannotMakeAdmins() throws Exception {
        String groupJid = createGroup("班委", LISI, WANGWU);
        StubSession.switchTo("lisi", "lisi1234");
        StubSession.Replies replies = new StubSession.Replies();

        // A plain member's attempt yields result false and no admin change on the server.
        new GroupOperationTask(replies.handler, 414, WANGWU, groupJid).run();

        assertFalse(replies.next().getData().getBoolean("result"));
        assertTrue(session.servers.state.groups.group(groupJid).admins.isEmpty());
    }

    /** Applying to join from the join screen, then the owner's approval from the invitations. */
    @Test
    public void applicationJoinsOnceTheOwnerApproves() throws Exception {
        String groupJid = createGroup("班委", LISI);
        StubSession.switchTo("wangwu", "wang1234");
        // The callback may fire on another thread; the blocking queue lets the test wait up to 20
        // seconds for the send response.
        java.util.concurrent.LinkedBlockingQueue<PIMEMessage.SendPacketRspOrBuilder> sent = new java.util.concurrent.LinkedBlockingQueue<>();
        ClientSession.rootNode.friendManager.sendApplyGroup(groupJid, "我要加入群(班委)", (event, request, response) -> sent.add(response));
        PIMEMessage.SendPacketRspOrBuilder applied = sent.poll(20, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0, applied.getRet());
        // The request id inside the response packet's body is what the owner's approval must cite.
        String requestId = PIMEMessage.BodyGROUPAction.parseFrom(applied.getPacket().getBody()).getRequestId();
        // Applying alone does not add the applicant.
        assertFalse(session.servers.state.groups.group(groupJid).members.containsKey(WANGWU));

        StubSession.switchTo("zhangsan", "zhang123");
        StubSession.Replies replies = new StubSession.Replies();
        // Back as owner; 400 with true approves WANGWU's request with the id taken above.
        new GroupReviewTask(replies.handler, 400, true, WANGWU, groupJid, requestId, null).run();

        assertEquals(0, replies.next().what);
        assertTrue(session.servers.state.groups.group(groupJid).members.containsKey(WANGWU));
    }

    /** The nickname the join screen sends for the user's own name in the group. */
    @Test
    public void ownNicknameInTheGroupIsSaved() throws Exception {
        String groupJid = createGroup("班委", LISI);
        StubSession.Replies replies = new StubSession.Replies();

        new GroupJoinTask(replies.handler, groupJid, "小张").run();

        assertEquals(4, replies.next().what);
        // The server keeps a member's group nickname as the value in the members map.
        assertEquals("小张", session.servers.state.groups.group(groupJid).members.get(ZHANGSAN));
    }

    /** The group list the room list shows, fetched with route 2.4. */
    @Test
    public void groupListHoldsTheUsersGroups() throws Exception {
        String groupJid = createGroup("班委", LISI);
        StubSession.switchTo("lisi", "lisi1234");
        // Clearing the cache means the group can reappear there only through the list fetch below.
        ClientSession.rootNode.getNetwork().cache.clear();

        ClientSession.rootNode.friendManager.loadGroupList();

        // loadGroupList finishes asynchronously, so the test waits for the cache before reading
        // the database.
        StubSession.until(() -> ClientSession.rootNode.getNetwork().getCachedGroup(groupJid) != null);
        assertEquals("班委", ChatDatabase.groupNoticeDao.getGroup(groupJid).name);
    }
}
