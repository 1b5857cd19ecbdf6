/*
 * Builds a local database and a signed-in user with one known contact, with no server involved.
 * One test feeds a group-invite packet to the session's task queue and checks how the invited
 * member is stored: the sort fields derive from the contact's username and the avatar from the
 * jid. The other checks ContactEntry's natural order, which puts "@" first, letters next and "#"
 * last. Both tests work through the static ClientSession and ChatDatabase state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** How group members are indexed and ordered for the member lists. */
@RunWith(RobolectricTestRunner.class)
public class GroupMemberOrderTest {

    static final String GROUP = "g1#muc@chatapp.example";

    @Before
    public void signedInUserWithOneContact() {
        ChatDatabase.appContext = RuntimeEnvironment.getApplication();
        ImeDbConfig.DbName = "order-test.db";
        // The instance is not kept; the test later reads the static groupNoticeDao.
        new ChatDatabase();
        ClientSession.rootNode.currentUser.userBuilder.setJid(GroupTasksTest.ZHANGSAN);
        UserSession2 lisi = new UserSession2();
        lisi.userBuilder.setJid(GroupTasksTest.LISI).setNickname("李四").setUsername("lisi");
        // The invited jid must be a known contact so its username is available when the member is
        // indexed.
        ClientSession.rootNode.getConfig().contacts.add(lisi);
    }

    /** A member announced by an invite packet is indexed like one loaded with the group. */
    @Test
    public void invitedMemberIsIndexedUnderTheFirstLetterOfTheName() {
        ChatMessage invite = new ChatMessage();
        // Packet type 1 with body type 412, sent from the owner to the group; the body lists the
        // jid being added.
        invite.packetBuilder.setPackettype(1).setBodytype(412).setSrcid(GroupTasksTest.ZHANGSAN).setDstid(GROUP)
                .setBody(PIMEMessage.BodyGROUPAction.newBuilder().addJids(GroupTasksTest.LISI).build().toByteString());

        // Handled synchronously here, since the member is read back without any waiting.
        ClientSession.rootNode.addTask(invite);

        ContactEntry member = ChatDatabase.groupNoticeDao.getGroupMember(GROUP, GroupTasksTest.LISI);
        assertEquals("L", member.sortKey);
        assertEquals("LISI", member.sortLetter);
        assertEquals("100002", member.avatar);
    }

    @Test
    public void membersSortByLetterWithAtFirstAndHashLast() {
        List<ContactEntry> members = new ArrayList<>();
        for (String key : Arrays.asList("W", "#", "L", "@", "Z")) {
            ContactEntry entry = new ContactEntry();
            entry.sortKey = key;
            members.add(entry);
        }

        // Uses ContactEntry's compareTo. Plain string order would put "#" first, since its code is
        // below "@" and all letters, so the expected result shows a custom order.
        Collections.sort(members);

        List<String> keys = new ArrayList<>();
        for (ContactEntry entry : members) {
            keys.add(entry.sortKey);
        }
        assertEquals(Arrays.asList("@", "L", "W", "Z", "#"), keys);
    }
}
