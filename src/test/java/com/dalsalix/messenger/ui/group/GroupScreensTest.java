/*
 * Robolectric tests that drive the group screens against a stub IM server, signed in as zhangsan
 * by the session rule. Each test creates a group through GroupTasksTest.createGroup and builds the
 * first activity. Later screens come from the intent the previous one started, via
 * shadowOf(...).getNextStartedActivity(). Because server round trips are asynchronous, every
 * assertion on a screen or on the stub's group record is preceded by StubSession.until polling for
 * the expected state. StubSession.switchTo changes the signed-in user mid-test.
 */
package com.dalsalix.messenger.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsalix.messenger.ui.conversation.IMEConversationMUDetailController;
import com.dalsalix.messenger.ui.group.grade.UpgradeClassAct;
import com.dalsalix.messenger.ui.invites.InvitesAct;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import stubserver.GroupStub;
import unnamed.ClientSession;
import unnamed.GroupTasksTest;
import unnamed.ResourceIds;
import unnamed.StubSession;

/** The detail, join, class-upgrade and group-list screens against the stub IM server. */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {

    /**
     * Signs zhangsan in before each test; its servers field exposes the stub's state, which the
     * assertions read directly.
     */
    @Rule
    public final StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    /**
     * Opens the join screen as if from a shared link. The parameter goes into the query unencoded,
     * so callers must encode it themselves where needed.
     */
    JoinGroupAct openJoinLink(String groupJidParameter) {
        Uri link = Uri.parse("ime-edu://join.group.ime?groupJid=" + groupJidParameter);
        return Robolectric.buildActivity(JoinGroupAct.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
    }

    /**
     * The cast throws ClassCastException if the id does not name a TextView.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The owner renames the group from its detail screen, then dismisses it there. */
    @Test
    public void detailScreenRenamesThenDismissesTheGroup() throws Exception {
        String groupJid = GroupTasksTest.createGroup("班委", GroupTasksTest.LISI);
        // The assertions below read this record after the screens act on it, so they see what the
        // stub server stored.
        GroupStub.Group group = session.servers.state.groups.group(groupJid);
        IMEConversationMUDetailController chat = Robolectric.buildActivity(IMEConversationMUDetailController.class,
                new Intent().putExtra("toJid", groupJid)).setup().get();
        // The chat's title-bar button is clicked only after the client holds a session for the
        // group.
        StubSession.until(() -> ClientSession.rootNode.getSession().settings.hasSession(groupJid));
        chat.findViewById(com.dttpay.jiaofutong.R.id.titlebar_rightbutton).performClick();
        // Replays the intent that the chat's button started, so the detail screen gets the same
        // extras the app passed.
        GroupDetailAct detail = Robolectric.buildActivity(GroupDetailAct.class,
                Shadows.shadowOf(chat).getNextStartedActivity()).setup().get();
        // Waits for the exit button to show before any click, so the detail screen has finished
        // loading.
        StubSession.until(() -> detail.findViewById(ResourceIds.IdRes.tv_ExitGroup).getVisibility() == View.VISIBLE);

        detail.findViewById(ResourceIds.IdRes.tv_gName).performClick();
        // The editor is built from the intent that tapping the group name started.
        EditTextContextAct rename = Robolectric.buildActivity(EditTextContextAct.class,
                Shadows.shadowOf(detail).getNextStartedActivity()).setup().get();
        ((TextView) rename.findViewById(ResourceIds.IdRes.et_name)).setText("周末读书会");
        rename.findViewById(com.dttpay.jiaofutong.R.id.titlebar_rightbutton).performClick();
        // The editor finishes once the rename is saved, so group.name is read only after that.
        StubSession.until(rename::isFinishing);
        assertEquals("周末读书会", group.name);

        detail.findViewById(ResourceIds.IdRes.tv_ExitGroup).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.dttpay.jiaofutong.R.id.tv_ok).performClick();
        StubSession.until(detail::isFinishing);
        // isDeleted is an int flag that the stub sets to 1 when the group is dismissed.
        assertEquals(1, group.isDeleted);
    }

    /** The owner hands the group over from its detail screen; a handover the server refuses keeps the member list open. */
    @Test
    public void ownerTransferClosesOnlyWhenTheServerAccepts() throws Exception {
        String groupJid = GroupTasksTest.createGroup("班委", GroupTasksTest.LISI);
        GroupStub.Group group = session.servers.state.groups.group(groupJid);
        // Opened directly with the groupJID extra rather than through the chat screen.
        GroupDetailAct detail = Robolectric.buildActivity(GroupDetailAct.class, new Intent().putExtra("groupJID", groupJid)).setup().get();
        StubSession.until(() -> detail.findViewById(ResourceIds.IdRes.tv_ExitGroup).getVisibility() == View.VISIBLE);
        detail.findViewById(ResourceIds.IdRes.tv_gOwnerTransfer).performClick();
        GroupMemberAct members = Robolectric.buildActivity(GroupMemberAct.class,
                Shadows.shadowOf(detail).getNextStartedActivity()).setup().get();
        ListView rows = (ListView) members.findViewById(ResourceIds.IdRes.listview_members);
        // One row is expected: lisi, the only other member.
        StubSession.until(() -> rows.getAdapter().getCount() == 1);

        // Removing lisi from the stub makes the server refuse the handover. The nickname is kept
        // so the member can be put back afterwards.
        String nickname = group.members.remove(GroupTasksTest.LISI); // lisi has left meanwhile
        rows.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(com.dttpay.jiaofutong.R.id.tv_ok).performClick();
        // The refusal surfaces only as the toast 转让失败, and the member list stays open.
        StubSession.until(() -> "转让失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(members.isFinishing());

        // With lisi restored, the same row and confirmation succeed, the list closes, and lisi
        // becomes owner.
        group.members.put(GroupTasksTest.LISI, nickname);
        rows.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(com.dttpay.jiaofutong.R.id.tv_ok).performClick();
        StubSession.until(members::isFinishing);
        assertEquals(GroupTasksTest.LISI, group.ownerJid);
    }

    /** A shared join link with the bare group id, then the join button; the owner approves under Invitations and the row turns to 已添加. */
    @Test
    public void joinLinkShowsTheGroupAndTheButtonAppliesAndTheOwnerApproves() throws Exception {
        String groupJid = GroupTasksTest.createGroup("班委", GroupTasksTest.LISI);
        // wangwu is not a member, so the join screen offers to apply instead of entering.
        StubSession.switchTo("wangwu", "wang1234");

        // Passes only the part before '#'. The jid from createGroup must contain '#', otherwise
        // substring(0, -1) throws.
        JoinGroupAct join = openJoinLink(groupJid.substring(0, groupJid.indexOf('#')));
        // The button label changes to 加入群聊 only once the group lookup has returned, so the name is
        // checked after it.
        StubSession.until(() -> "加入群聊".equals(text(join, ResourceIds.id.joinBtn)));
        assertEquals("班委", text(join, ResourceIds.id.joinGroupName));
        join.findViewById(ResourceIds.id.joinBtn).performClick();

        GroupStub.Group group = session.servers.state.groups.group(groupJid);
        // The stub keeps applicants as the values of its applications map.
        StubSession.until(() -> group.applications.containsValue(GroupTasksTest.WANGWU));

        StubSession.switchTo("zhangsan", "zhang123");
        // the sign-in sync has brought the application before he opens 新的朋友
        String notices = "system.group@chatapp.example";
        // The invites screen lists nothing until the notices conversation holds at least one
        // message, so the test waits for that first.
        StubSession.until(() -> ClientSession.rootNode.getSession().settings.hasSession(notices)
                && !ClientSession.rootNode.getSession().settings.getSession(notices).messages().isEmpty());
        InvitesAct invites = Robolectric.buildActivity(InvitesAct.class).setup().get();
        ListView rows = (ListView) invites.findViewById(ResourceIds.IdRes.listview_invites);
        StubSession.until(() -> rows.getAdapter().getCount() == 1);
        // getView inflates a fresh row from the adapter, so the status is read from current data.
        TextView approve = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(ResourceIds.IdRes.tv_invite_status);
        assertEquals("同意", approve.getText().toString());
        approve.performClick();
        StubSession.until(() -> group.members.containsKey(GroupTasksTest.WANGWU));
        // Rebuilds the row on every poll, because the view taken earlier would not reflect the
        // adapter's new data.
        StubSession.until(() -> "已添加".equals(((TextView) rows.getAdapter().getView(0, null, rows).findViewById(ResourceIds.IdRes.tv_invite_status)).getText().toString()));
    }

    /**
     * The full jid is URL-encoded so its '#' survives in the query. zhangsan is still the
     * signed-in creator, so the button reads 进入群聊.
     */
    @Test
    public void joinLinkWithTheEncodedFullJidOpensTheSameGroup() throws Exception {
        String groupJid = GroupTasksTest.createGroup("班委", GroupTasksTest.LISI);

        JoinGroupAct join = openJoinLink(URLEncoder.encode(groupJid, "utf-8"));

        StubSession.until(() -> "进入群聊".equals(text(join, ResourceIds.id.joinBtn)));
        assertEquals("班委", text(join, ResourceIds.id.joinGroupName));
    }

    /** The owner upgrades the group to a class group from the upgrade screen. */
    @Test
    public void upgradeScreenMakesTheGroupAClassGroup() throws Exception {
        String groupJid = GroupTasksTest.createGroup("家长交流", GroupTasksTest.LISI);
        UpgradeClassAct upgrade = Robolectric.buildActivity(UpgradeClassAct.class,
                new Intent().putExtra("groupJID", groupJid)).setup().get();
        ((TextView) upgrade.findViewById(ResourceIds.id.et_update_grade_name)).setText("一年级一班");
        ((TextView) upgrade.findViewById(ResourceIds.id.et_update_school_name)).setText("示范学校");

        // The title-bar button submits the grade and school names typed above.
        upgrade.findViewById(com.dttpay.jiaofutong.R.id.titlebar_rightbutton).performClick();

        StubSession.until(upgrade::isFinishing);
        GroupStub.Group group = session.servers.state.groups.group(groupJid);
        // After the upgrade the stub stores category 2, the grade name replaces the group name,
        // and the school goes into schoolInfo.
        assertEquals(2, group.category);
        assertEquals("一年级一班", group.name);
        assertEquals("示范学校", group.schoolInfo);
    }

    /** After signing in again the group list shows the user's groups, and a member's list the group they were added to. */
    @Test
    public void groupListShowsTheUsersGroups() throws Exception {
        // Both groups are owned by zhangsan, with lisi and wangwu as the respective second member.
        GroupTasksTest.createGroup("班委", GroupTasksTest.LISI);
        GroupTasksTest.createGroup("兴趣小组", GroupTasksTest.WANGWU);
        StubSession.switchTo("zhangsan", "zhang123");

        // Both lists use the same group_type extra, so only the signed-in user differs between
        // them.
        RoomListAct list = Robolectric.buildActivity(RoomListAct.class, new Intent().putExtra("group_type", 12)).setup().get();

        ListFragment fragment = (ListFragment) list.getSupportFragmentManager().findFragmentById(ResourceIds.id.content);
        // The adapter is null until the fragment has loaded, hence the null check before counting.
        StubSession.until(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == 2);

        // lisi was added only to the first group, so his list holds one row.
        StubSession.switchTo("lisi", "lisi1234");
        RoomListAct member = Robolectric.buildActivity(RoomListAct.class, new Intent().putExtra("group_type", 12)).setup().get();
        ListFragment groups = (ListFragment) member.getSupportFragmentManager().findFragmentById(ResourceIds.id.content);
        StubSession.until(() -> groups.getListAdapter() != null && groups.getListAdapter().getCount() == 1);
    }
}
