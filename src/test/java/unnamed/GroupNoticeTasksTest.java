/*
 * Signs in through the StubSession.SignedIn rule and, before each test, creates a group owned by
 * that account. Each notice task is run synchronously and its reply is read from
 * StubSession.Replies in posting order, so every task's reply is taken before the next page
 * request. The first test publishes a notice, edits it and removes it, checking the first history
 * page after each step. The second switches to a plain member and expects a refusal that carries
 * the server's text, with nothing stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;


/** The notice screens' tasks against the stub notice service. */
@RunWith(RobolectricTestRunner.class)
public class GroupNoticeTasksTest {

    @Rule
    public final StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    String groupJid;

    @Before
    public void groupOfTheSignedInOwner() throws Exception {
        // Created by the signed-in owner with LISI as the only other member; the refusal test
        // later acts as that member.
        groupJid = GroupTasksTest.createGroup("班委", GroupTasksTest.LISI);
    }

    @SuppressWarnings("unchecked")
    ArrayList<Notice> firstPage(StubSession.Replies replies) throws InterruptedException {
        new HistoryPageLoader(groupJid, true, 0, replies.handler, null).run();
        Message page = replies.next();
        assertEquals(5, page.what);
        return (ArrayList<Notice>) page.obj;
    }

    @Test
    public void publishedNoticeIsListedEditedAndDeleted() throws Exception {
        StubSession.Replies replies = new StubSession.Replies();

        new AnnouncementPublisher(replies.handler, groupJid, "家长会", "周五下午三点").run();
        // Reply code 0 means the publish was accepted.
        assertEquals(0, replies.next().what);
        Notice notice = firstPage(replies).get(0);
        assertEquals("家长会", notice.title);
        assertEquals("周五下午三点", notice.content);

        // The notice is edited in place and the whole object is sent back; reply code 3 follows.
        notice.content = "改到周六上午";
        new NoteSaveTask(replies.handler, notice).run();
        assertEquals(3, replies.next().what);
        assertEquals("改到周六上午", firstPage(replies).get(0).content);

        // Run with the same notice, this task also replies 3 and leaves the page empty, so the
        // test uses it as the removal step.
        new JoinRequestStatusTask(replies.handler, notice).run();
        assertEquals(3, replies.next().what);
        assertTrue(firstPage(replies).isEmpty());
    }

    @Test
    public void plainMemberIsRefusedWithTheServersReason() throws Exception {
        // Re-signs in as LISI, a member but neither owner nor admin.
        StubSession.switchTo("lisi", "lisi1234");
        StubSession.Replies replies = new StubSession.Replies();

        new AnnouncementPublisher(replies.handler, groupJid, "通知", "明天放假").run();

        Message refused = replies.next();
        // -1 marks a refusal, with the server's message as obj.
        assertEquals(-1, refused.what);
        assertEquals("只有群主和管理员可以编辑群公告", refused.obj);
        // The refused publish must not leave a notice behind.
        assertTrue(firstPage(replies).isEmpty());
    }
}
