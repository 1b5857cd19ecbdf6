/*
 * Lets the user pick contacts either to create a new group (mode 4) or to invite people into an
 * existing group (mode 2), on top of the bottom-bar picker base class. The static starters put the
 * mode in the "from" extra. onCreate reads it, loads current members into existingJids in invite
 * mode, and hands the shared jid sets to a SelectRosterFragment. The base class's confirm button
 * ends in onMembersSelected. In invite mode that method returns the set to the caller. In create
 * mode it shows a loading dialog, arms a 30 second timeout and starts background tasks that are
 * given messageHandler, which finishes the flow on the main thread.
 */
package com.dalsalix.messenger.ui.group.addmember;

import android.app.Activity;
import unnamed.ClientSession;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.ListAdapter;

import com.dalsalix.messenger.ui.conversation.IMEConversationMUDetailController;
import com.dalsalix.messenger.utils.ToastAlone;

import java.util.ArrayList;
import java.util.HashSet;

import unnamed.AppComponents;
import unnamed.ChatDatabase;
import unnamed.ContactEntry;
import unnamed.DialogHelper;
import unnamed.GroupAvatarTask;
import unnamed.GroupEvents;
import unnamed.GroupPicShareTask;
import unnamed.ResourceIds.AnimRes;
import unnamed.ResourceIds.IdRes;
import unnamed.ResultCode;
import unnamed.Subscribe;
import unnamed.UserInfoCache;

public class AddGroupMemberAct extends GroupSelectWithBottomBarAct {

    /**
     * Create mode: 4 is both the mode that onCreate reads and the request code. The context must
     * be an Activity, or the cast throws ClassCastException.
     */
    public static void startCreateGroup(Context context) {
        Intent i = new Intent(context, AddGroupMemberAct.class);
        i.putExtra("from", 4);
        ((Activity) context).startActivityForResult(i, 4);
    }

    /**
     * Invite mode: with mode 2 and the group jid, onCreate marks current members as existing so
     * they cannot be toggled. Request code 2 matches the mode.
     */
    public static void startInviteMembers(Context context, String groupJid) {
        Intent i = new Intent(context, AddGroupMemberAct.class);
        i.putExtra("from", 2);
        i.putExtra("groupJID", groupJid);
        ((Activity) context).startActivityForResult(i, 2);
    }

    /**
     * Read from the "from" extra, default 1. Only 4 starts group creation in onMembersSelected.
     * The value is also the result code passed to setResult.
     */
    private int fromMode;

    /**
     * Built in a field initializer with the no-argument constructor, so it runs on the thread that
     * created the activity. It gets replies from the task threads it is handed to, plus its own
     * delayed 30000 timeout.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Success cancels the timeout and dialog first, then reads groupJID and the
                    // "pic" list from the Bundle in obj, and passes them with this same handler to
                    // a GroupAvatarTask thread.
                    showResultAndDismiss("创建群成功");
                    Bundle bundle = (Bundle) msg.obj;
                    String groupJid = bundle.getString("groupJID");
                    ArrayList<String> list = bundle.getStringArrayList("pic");
                    new Thread(new GroupAvatarTask(messageHandler, groupJid, list)).start();
                    break;
                case 1:
                    showResultAndDismiss("创群组失败");
                    // onClick disabled the confirm button before the request, so it is re-enabled
                    // here to allow a retry.
                    setConfirmEnabled(true);
                    break;
                case 419: {
                    // This case reads the message's data Bundle, not obj. Only a non-empty jid
                    // together with a true result opens the conversation detail screen with
                    // "toJid". Anything else sets result code fromMode with no data. Both paths
                    // finish the activity.
                    Bundle data = msg.getData();
                    String groupJid2 = data.getString("groupJID");
                    boolean b = data.getBoolean("result");
                    if (!TextUtils.isEmpty(groupJid2) && b) {
                        Intent intent = new Intent();
                        intent.putExtra("groupJid", groupJid2);
                        startActivity(
                                new Intent(AddGroupMemberAct.this, IMEConversationMUDetailController.class).putExtra("toJid", groupJid2));
                    } else {
                        setResult(fromMode, null);
                    }

                    finish();
                } break;
                case 30000:
                    // Delivered 30 seconds after the request unless showResultAndDismiss removed
                    // it first. The button is re-enabled so the user can try again.
                    showResultAndDismiss("创建群组超时");
                    setConfirmEnabled(true);
                    break;
                default:
                    break;
            }
        }
    };

    private void showResultAndDismiss(String msg) {
        // Removing the pending timeout first means a late 30000 message cannot toast after a real
        // result. An empty message skips the toast. The null check covers calls made before the
        // dialog was ever created.
        messageHandler.removeMessages(30000);
        if (!TextUtils.isEmpty(msg)) {
            ToastAlone.showToast(getApplicationContext(), msg);
        }
        if (progressDialog2 != null) {
            progressDialog2.dismiss();
        }

    }

    /**
     * Created lazily on the first create attempt and reused on later ones.
     */
    private Dialog progressDialog2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!selectedJids.isEmpty()) {
            selectedJids.clear();
        }
        if (!existingJids.isEmpty()) {
            existingJids.clear();
        }

        // Missing extra gives 1, which behaves like invite mode in onMembersSelected but loads no
        // existing members.
        fromMode = getIntent().getIntExtra("from", 1);
        if (fromMode == 2) {
            String groupJid = getIntent().getStringExtra("groupJID");
            if (!TextUtils.isEmpty(groupJid)) {
                // Each member's ContactEntry.name is stored as a jid in existingJids, and the
                // fragment and adapter skip those jids on tap.
                ArrayList<ContactEntry> contactEntries = ChatDatabase.groupNoticeDao.getGroupMembers(groupJid);
                if (contactEntries != null) {
                    for (ContactEntry contact : contactEntries) {
                        existingJids.add(contact.name);
                    }
                }
            }
        }
        // On first creation the fragment is added. After recreation the framework restores it, but
        // its set fields are plain references that are not saved. They are set again here so the
        // fragment and this activity share the same set objects, and toggles in the list show up
        // in the confirm count.
        if (savedInstanceState == null) {
            SelectRosterFragment fragment = new SelectRosterFragment();
            fragment.setSelectedJids(selectedJids);
            fragment.setExistingJids(existingJids);
            FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
            tran.add(IdRes.content, fragment).commit();
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(IdRes.content);
            if (fragment != null) {
                if (fragment instanceof SelectRosterFragment) {
                    SelectRosterFragment selectRosterFragment = (SelectRosterFragment) fragment;
                    selectRosterFragment.setSelectedJids(selectedJids);
                    selectRosterFragment.setExistingJids(existingJids);
                }
            }

        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 0 comes from a single-contact picker. super has already toggled the jid in
        // selectedJids, so redrawing the roster adapter here shows the new check state.
        if (requestCode == 0) {

            Fragment fragment = getSupportFragmentManager().findFragmentById(IdRes.content);
            if (fragment != null) {
                if (fragment instanceof SelectRosterFragment) {
                    SelectRosterFragment selectRosterFragment = (SelectRosterFragment) fragment;
                    ListAdapter adapter = selectRosterFragment.getListView().getAdapter();
                    if (adapter != null && adapter instanceof RosterSectionAdapter) {
                        ((RosterSectionAdapter) adapter).notifyDataSetChanged();
                    }
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = getSupportFragmentManager().findFragmentById(IdRes.content);
        // Back first lets an OrgFragment walk up its own hierarchy, then pops the back stack, and
        // only finishes with the push_up_out exit animation when neither applies.
        if (fragment != null && fragment instanceof OrgFragment) {
            ((OrgFragment) fragment).goBack();
        } else if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            finish();
            overridePendingTransition(0, AnimRes.push_up_out);
        }
    }

    @Subscribe
    public void onCreateRoomResult(GroupEvents.ResultEvent result) {
        // Success only shows a toast. Any other code falls to showFailure, which shows the base
        // progress dialog with the failure text.
        if (result.result == ResultCode.SUCCESS) {
            ToastAlone.showToast(getApplicationContext(), "创建群成功");
        } else {
            showFailure();
        }
    }

    @Override
    protected void onMembersSelected(HashSet<String> selectedJids) {
        super.onMembersSelected(selectedJids);
        // A null or empty selection, or an activity that is already finishing, shows a "choose
        // participants" toast and sends nothing.
        if (selectedJids == null || selectedJids.size() <= 0 || isFinishing()) {
            ToastAlone.showToast(getApplicationContext(), "请选择参与人");
            return;
        }
        if (fromMode == 4) {
            if (progressDialog2 == null) {
                progressDialog2 = DialogHelper.createLoadingDialog(this, "创建群组中....");
            }
            progressDialog2.show();
            // Timeout of 30 * 1000 = 30000 ms, using 30000 as both the message code and the delay
            // in milliseconds.
            messageHandler.sendEmptyMessageDelayed(30000, 30 * 1000L);
            ArrayList<String> list = new ArrayList<>();
            StringBuffer sb = new StringBuffer();
            // Builds the task's name string: the current user's name, then a comma and the display
            // name of each selected jid that has one. For example, user "A" with selected jids
            // named "B" and "" gives "A,B", while list still holds both jids.
            String mine = UserInfoCache.getInstance().getUserInfo(ClientSession.rootNode.currentUser.userBuilder.getJid()).name;
            sb.append(mine);
            for (String jid : selectedJids) {
                list.add(jid);
                String name = UserInfoCache.getInstance().getDisplayName(jid);
                if (!TextUtils.isEmpty(name)) {
                    sb.append(",");
                    sb.append(name);
                }
            }
            new Thread(new GroupPicShareTask(messageHandler, sb.toString(), list)).start();

        } else {
            Intent i = new Intent();
            // Invite mode returns the HashSet itself as the "inviteList" extra, with fromMode (2
            // when started by startInviteMembers) as the result code.
            i.putExtra("inviteList", selectedJids);
            setResult(fromMode, i);
            finish();
        }
    }
}
