/*
 * Creates a group from the main window's '+' menu and checks the resulting group chat. With
 * AppGlobals.channel set to teacher, the conversation tab's right button opens a dialog whose
 * create-group entry starts AddGroupMemberAct. The test walks the organisation tree with press,
 * choosing a school, a grade, one member, a class and a second member. After confirm, the picker
 * must finish and start IMEConversationMUDetailController. The stub's group named by the toJid
 * extra must be named after the signed-in user and the two picked members, in that order.
 */
package com.dalsalix.messenger.ui.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.RadioGroup;

import com.dalsalix.messenger.AppGlobals;
import com.dalsalix.messenger.IMEMainWindowControllerFlavor;
import com.dalsalix.messenger.ui.conversation.IMEConversationMUDetailController;
import com.dalsalix.messenger.ui.group.addmember.AddGroupMemberAct;
import com.dttpay.jiaofutong.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ChatTestSupport;
import unnamed.StubSession;

/** The '+' menu's new group, its members picked from the organisation tree; the group's chat opens. */
@RunWith(RobolectricTestRunner.class)
public class NewGroupTest {

    @Rule
    public final StubSession.SignedIn session = new StubSession.SignedIn("zhangsan", "zhang123");

    /** Presses the row of the picker's organisation level that shows the label, once it is loaded. */
    static void press(AddGroupMemberAct picker, String label) throws Exception {
        // The lookup runs inside until because each level loads asynchronously. The fragment in
        // R.id.content is looked up afresh on each poll, and its items are matched by
        // String.valueOf.
        StubSession.until(() -> {
            ListFragment org = (ListFragment) picker.getSupportFragmentManager().findFragmentById(R.id.content);
            for (int i = 0; i < org.getListView().getCount(); i++) {
                if (label.equals(String.valueOf(org.getListAdapter().getItem(i)))) {
                    // performItemClick returns true only when a click listener ran, so a row that
                    // doesn't yet handle clicks keeps the wait going.
                    return org.getListView().performItemClick(null, i, i);
                }
            }
            // No matching row is clickable yet, so the next poll tries again.
            return false;
        });
    }

    @Test
    public void plusMenuMakesAGroupNamedAfterItsMembersAndOpensItsChat() throws Exception {
        // the role a teacher's sign-in hands the app, which shows the picker's organisation entry
        AppGlobals.channel = "teacher";
        ChatTestSupport.registered();
        IMEMainWindowControllerFlavor main = Robolectric.buildActivity(IMEMainWindowControllerFlavor.class).setup().get();
        ((RadioGroup) main.findViewById(R.id.main_tab)).check(R.id.main_tab_conversation);
        main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView().findViewById(R.id.titlebar_rightbutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.create_group_chat).performClick();
        AddGroupMemberAct picker = Robolectric.buildActivity(AddGroupMemberAct.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // The organisation entry opens the tree's top level, which the first press searches.
        picker.findViewById(R.id.tv_org).performClick();
        press(picker, "示范学校");
        press(picker, "一年级");
        // A member of the grade is picked before the test descends into a class for the second
        // member.
        press(picker, "王五");
        press(picker, "一年级一班");
        press(picker, "李四");
        picker.findViewById(R.id.confirm_btn).performClick();

        // Confirm creates the group asynchronously; the picker finishing marks the end.
        StubSession.until(picker::isFinishing);
        Intent chat = shadowOf(picker).getNextStartedActivity();
        assertEquals(IMEConversationMUDetailController.class.getName(), chat.getComponent().getClassName());
        // The group name lists the signed-in user first, then the picked members in picking order,
        // joined by commas without spaces.
        assertEquals("张三,王五,李四", session.servers.state.groups.group(chat.getStringExtra("toJid")).name);
    }
}
