/*
 * Screen for writing a group announcement's title and body and publishing it. Two text watchers
 * cap the lengths of both fields and enable the submit button while either field contains text.
 * submitNotice checks minimum trimmed lengths, shows a loading dialog and runs an
 * AnnouncementPublisher on a new thread, passing it this activity's handler. The handler treats
 * message code 0 as success and -1 as failure: it closes the dialog, then either broadcasts a
 * notice reload for the group and finishes with RESULT_OK, or shows a failure toast. Leaving with
 * typed text first asks for confirmation.
 */
package com.dalsalix.messenger.ui.group;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.ToastAlone;

import unnamed.AnnouncementPublisher;
import unnamed.DialogHelper;
import unnamed.EventTracker;
import unnamed.ResourceIds;

public class CreateGroupNoticeAct extends BaseAct implements View.OnClickListener {

    private TitleBarLayout titleBar;

    private EditText titleEdit;
    private EditText contentEdit;
    private Button submitButton;
    
    private String groupJid;
    
    private Dialog loadingDialog;
    
    /**
     * Both limits are compared against the raw Editable length, so leading and trailing spaces
     * count toward them.
     */
    private int maxTitleLength = 20;
    private int maxContentLength = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.act_group_noticecreate);

        titleBar = (TitleBarLayout)findViewById(ResourceIds.IdRes.titlebar_layout);
        titleBar.setOnBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String title = titleEdit.getText().toString().trim();
                String content = contentEdit.getText().toString().trim();
                // The fields are trimmed first, so text made only of whitespace lets the screen
                // close without the confirmation dialog.
                if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
                    finish();
                } else {
                    DialogHelper.showSimpleDialog(CreateGroupNoticeAct.this, "\u786e\u5b9a\u8981\u653e\u5f03\u7f16\u8f91\u516c\u544a?", "", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                }
            }
        });

        initViews();
    }

    private void initViews() {
        groupJid = getIntent().getStringExtra("groupJID");
        
        titleEdit = (EditText)findViewById(ResourceIds.IdRes.et_notice_title);
        contentEdit = (EditText)findViewById(ResourceIds.IdRes.et_notice_content);
        
        submitButton = (Button)findViewById(ResourceIds.IdRes.btn_create_notice);
        submitButton.setOnClickListener(this);
        // Submit starts disabled and is enabled by the watchers once either field has text.
        submitButton.setEnabled(false);
        
        titleEdit.addTextChangedListener(new TextWatcher() {
            // Snapshot of the title before each edit, used to undo an edit that would exceed the
            // limit.
            private String beforeText = null;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                if(!TextUtils.isEmpty(s) && s.length() > maxTitleLength){
                    ToastAlone.showToast(getApplicationContext(), getString(ResourceIds.StringRes.personal_max_notice_input,maxTitleLength));
                    // Restoring the old text fires this watcher again, but that nested call sees
                    // text within the limit, so it does not loop; the cursor is then moved to the
                    // end. For example, pasting 5 characters into an 18-character title gives 23,
                    // which is over 20, so the 18-character text comes back.
                    titleEdit.setText(beforeText);
                    titleEdit.setSelection(titleEdit.getText().length());
                }
                // Submit stays enabled while either field is non-empty, even if the text would
                // later fail the minimum-length check in submitNotice.
                if(TextUtils.isEmpty(s) && TextUtils.isEmpty(contentEdit.getText()))
                    submitButton.setEnabled(false);
                else
                    submitButton.setEnabled(true);
            }
        });
        
        contentEdit.addTextChangedListener(new TextWatcher() {
            private String beforeText = null;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the title watcher, with the 500-character body limit.
                if(!TextUtils.isEmpty(s) && s.length() > maxContentLength){
                    ToastAlone.showToast(getApplicationContext(), getString(ResourceIds.StringRes.personal_max_notice_input,maxContentLength));
                    contentEdit.setText(beforeText);
                    contentEdit.setSelection(contentEdit.getText().length());
                }
                if(TextUtils.isEmpty(s) && TextUtils.isEmpty(titleEdit.getText()))
                    submitButton.setEnabled(false);
                else
                    submitButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (ResourceIds.IdRes.btn_create_notice == v.getId()) {
            submitNotice();
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (loadingDialog != null)
                loadingDialog.dismiss();

            // Any other message code only closes the loading dialog.
            switch (msg.what) {
                case 0: // 发布成功
                    EventTracker.trackEvent("\u7fa4\u516c\u544a", "\u53d1\u5e03\u6210\u529f");
                    ToastAlone.showToast(CreateGroupNoticeAct.this.getApplicationContext(),
                            "\u53d1\u5e03\u6210\u529f");
                    
                    // Broadcasts the group jid under this action so that a receiver registered for
                    // it can reload the group's notices.
                    Intent intent = new Intent(
                            "com.dalsalix.messenger.ui.conversation.IMEConversationMUDetailController.LOAD_NOTICE");
                    intent.putExtra("groupJid", groupJid);
                    sendBroadcast(intent);
                    CreateGroupNoticeAct.this.setResult(RESULT_OK);
                    finish();
                    break;
                case -1:
                    String tip = "\u53d1\u5e03\u5931\u8d25";
                    // A non-empty message object is appended after a colon to give the failure
                    // reason.
                    if(msg.obj != null && !TextUtils.isEmpty(msg.obj.toString()))
                        tip = tip + ":" + msg.obj.toString();
                    ToastAlone.showToast(CreateGroupNoticeAct.this.getApplicationContext(), tip);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Closing the dialog here stops it from outliving the activity's window when the activity
        // is destroyed mid-publish.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();
    }

    private void submitNotice() {
        String subject = titleEdit.getText().toString().trim();
        String notice = contentEdit.getText().toString().trim();
        
        // Lengths are counted after trimming: a title "Hi" (2) passes, but a body "abc" (3) fails,
        // so nothing is sent and only the toast appears.
        if(subject.length() < 2 || notice.length() < 4){
            ToastAlone.showToast(getApplicationContext(), "\u6807\u9898\u4e0d\u5c11\u4e8e2\u4e2a\u5b57\u7b26\uff0c\u5185\u5bb9\u4e0d\u5c11\u4e8e4\u4e2a\u5b57\u7b26!");
            return;
        }
        
        if (loadingDialog == null) {
            loadingDialog = DialogHelper.createLoadingDialog(CreateGroupNoticeAct.this,
                    getString(ResourceIds.StringRes.loading));
        }

        loadingDialog.show();
        // The publisher is handed the activity's handler, which receives its outcome as message 0
        // or -1.
        new Thread(new AnnouncementPublisher(handler, groupJid,subject, notice)).start();
    }
}
