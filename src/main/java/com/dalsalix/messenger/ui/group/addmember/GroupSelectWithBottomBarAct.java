/*
 * Base activity for the member pickers. It hosts a content fragment under a title bar, a confirm
 * button labelled with the selection count, and a scrolling bar of avatar views, one per selected
 * jid. Fragments change the shared selectedJids and then call onText, which mirrors the change in
 * the avatar bar and button. The confirm button disables itself and passes the set to the
 * onMembersSelected hook that subclasses override. A progress dialog and a small message handler
 * give subclasses failure, toast, re-enable and dismiss helpers.
 */
package com.dalsalix.messenger.ui.group.addmember;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseFragmentAct;
import com.dalsalix.messenger.utils.ToastAlone;
import com.dalsalix.messenger.views.VCardViewI;

import java.util.HashSet;

import unnamed.FinishCallback;
import unnamed.Refreshable;
import unnamed.ResourceIds.DimenRes;
import unnamed.ResourceIds.IdRes;
import unnamed.ResourceIds.LayoutRes;
import unnamed.ResourceIds.StringRes;
import unnamed.TextCallback;

public class GroupSelectWithBottomBarAct extends BaseFragmentAct implements TextCallback, OnClickListener {
    /**
     * Shared by reference with the content fragment and its adapter, so a change on either side is
     * seen by the other.
     */
    protected HashSet<String> selectedJids = new HashSet<>();
    /**
     * Jids that are already members. Pickers never toggle them, and onActivityResult skips them.
     */
    protected HashSet<String> existingJids = new HashSet<>();
    private TitleBarLayout titleBar;
    ProgressDialog progressDialog;
    String processingText;
    String failedText;
    /**
     * Message codes for handler: 1 toasts msg.obj, 2 re-enables confirm, 3 dismisses the progress
     * dialog.
     */
    public final int msgShowToast = 1;
    public final int msgEnableConfirm = 2;
    public final int msgDismissProgress = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.act_select_with_bottombar);
        titleBar = (TitleBarLayout) findViewById(IdRes.titlebar_layout);
        titleBar.setOnBackClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleBar.setOnRightTextClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The right-hand title text is forwarded to the current content fragment, but only
                // if it implements FinishCallback.
                Fragment f = getSupportFragmentManager().findFragmentById(IdRes.content);
                if (f instanceof FinishCallback) {
                    ((FinishCallback) f).onFinish();
                }
            }
        });

        findViewById(IdRes.confirm_btn).setOnClickListener(this);
        // Created once up front so showProgress and dismissProgress can use it without null
        // checks.
        progressDialog = new ProgressDialog(this);
        progressDialog.dismiss();
        processingText = getString(StringRes.request_processing);
        failedText = getString(StringRes.request_failed);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Updating the button on every start keeps its count right after returning from another
        // screen.
        updateConfirmButton();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgShowToast:
                    // For msgShowToast, obj must be non-null, because toString() is called before
                    // the empty check.
                    String msgString = msg.obj.toString();
                    if (!TextUtils.isEmpty(msgString)) {
                        ToastAlone.showToast(getApplicationContext(), msgString);
                    }
                    break;
                case msgEnableConfirm:
                    findViewById(IdRes.confirm_btn).setEnabled(true);
                    break;
                case msgDismissProgress:
                    dismissProgress();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.confirm_btn) {
            // The button is disabled before the hook runs so a second tap cannot submit twice.
            // Subclasses re-enable it through setConfirmEnabled or message 2.
            findViewById(IdRes.confirm_btn).setEnabled(false);
            onMembersSelected(selectedJids);
        }
    }

    /**
     * Empty by default. Called with the live shared set, not a copy.
     */
    protected void onMembersSelected(HashSet<String> selectedJids) {

    }

    protected void setConfirmEnabled(boolean enabled) {
        findViewById(IdRes.confirm_btn).setEnabled(enabled);
    }

    protected void showFailure() {
        // The same progress dialog is reused with the failure text, and it stays up until
        // dismissProgress.
        showProgress(failedText);
    }

    protected void showProgress(String text) {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        progressDialog.setMessage(text);
    }

    protected void dismissProgress() {

        progressDialog.dismiss();
    }

    public void hideSelectedBar() {
        if (findViewById(IdRes.selected_bar).getVisibility() != View.GONE)
            findViewById(IdRes.selected_bar).setVisibility(View.GONE);
    }


    /**
     * 点击选择联系人和组织结构返回的选中的数据
     */
    @Override
    public void onText(String jid) {
        // Callers have already toggled jid in selectedJids, so this only brings the avatar bar and
        // the button label in line with the set.
        toggleSelectedAvatar(jid);
        updateConfirmButton();
    }

    private void updateConfirmButton() {
        Button button = (Button) findViewById(IdRes.confirm_btn);
        // With 3 selected the label reads btn_ok text + "(3)" and the button is enabled. With 0 it
        // is disabled.
        int count = selectedJids.size();
        button.setText(getString(StringRes.btn_ok) + "(" + count + ")");
        if (count > 0) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
    }

    private OnClickListener removeAvatarListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // A tap on an avatar removes its jid from the shared set and tells a Refreshable
            // fragment to redraw. The view is removed even when the jid was no longer in the set.
            ViewGroup selected_avatar = (ViewGroup) findViewById(IdRes.selected_avatar);
            String jid = (String) v.getTag();
            if (selectedJids.contains(jid)) {
                selectedJids.remove(jid);
                Fragment fragment = getSupportFragmentManager().findFragmentById(IdRes.content);
                if (fragment instanceof Refreshable) {
                    ((Refreshable) fragment).refresh();
                }
            }
            updateConfirmButton();
            selected_avatar.removeView(v);
        }
    };

    private void toggleSelectedAvatar(String jid) {
        ViewGroup selected_avatar = (ViewGroup) findViewById(IdRes.selected_avatar);

        // Avatars are tagged with their jid, so finding a view by tag tells whether the jid is
        // shown. An existing view is removed, and a missing one is added.
        View view = selected_avatar.findViewWithTag(jid);
        if (view != null) {
            selected_avatar.removeView(view);
        } else {
            VCardViewI vCardViewI = new VCardViewI(this);
            vCardViewI.setJid(jid);
            vCardViewI.setTag(jid);
            vCardViewI.setOnClickListener(removeAvatarListener);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.height = getResources().getDimensionPixelSize(DimenRes.selected_avatar_height);
            params.width = getResources().getDimensionPixelSize(DimenRes.selected_avatar_width);
            params.leftMargin = getResources().getDimensionPixelSize(DimenRes.selected_avatar_margin);
            params.rightMargin = getResources().getDimensionPixelSize(DimenRes.selected_avatar_margin);

            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            animation.setDuration(1000);
            vCardViewI.startAnimation(animation);

            // When the new jid is the only one in the set, the bar is cleared first so any views
            // it held before are dropped. This relies on callers updating the set before onText.
            if (selectedJids.size() == 1) {
                selected_avatar.removeAllViews();
            }
            selected_avatar.addView(vCardViewI, params);

            // Posted so the scroll runs after the new avatar has been laid out. Scrolling to the
            // view's width moves toward the right end, where addView appended it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(IdRes.scroll_view);
                    scrollView.smoothScrollTo(scrollView.getWidth(), 0);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from pickers opened with code 0 or 3076 carry one jid. Existing members are
        // never toggled, and their avatar is left alone.
        if (requestCode == 0 || requestCode == 3076) {
            if (data != null && data.hasExtra("jid")) {
                String jid = data.getStringExtra("jid");
                if (!TextUtils.isEmpty(jid)) {
                    if (!existingJids.contains(jid)) {
                        if (selectedJids.contains(jid)) {
                            selectedJids.remove(jid);
                        } else {
                            selectedJids.add(jid);
                        }
                        // Called only after the set changed, so the avatar and the count follow
                        // the new state. AddGroupMemberAct then also redraws the roster for
                        // request 0.
                        onText(jid);
                    }
                }
            }
        }
    }
}
