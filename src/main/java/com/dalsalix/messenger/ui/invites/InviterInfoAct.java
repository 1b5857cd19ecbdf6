/*
 * Shows the details of a group invitation or group join request and lets the user accept or reject
 * it. initViews reads the inviter jid, body type, request id and group jid from the intent, builds
 * a header from the cached group, binds the avatar and account, and appends the time and message.
 * Accepting, or confirming a non-empty reason in the reject dialog, posts SHOW_DIALOG to the
 * handler and starts a GroupReviewTask that is given the same handler. handleMessage closes the
 * dialogs and finishes the activity on SEND_SUCCESS, and shows a failure toast on SEND_FAILED or
 * on the delayed timeout.
 */
package com.dalsalix.messenger.ui.invites;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.ToastAlone;
import com.dalsalix.messenger.views.VCardViewI;

import unnamed.ClientSession;
import unnamed.ContactUtils;
import unnamed.DialogHelper;
import unnamed.GroupCache;
import unnamed.GroupInfo;
import unnamed.GroupReviewTask;
import unnamed.ResourceIds;

/**
 * 邀请人的信息页面
 */
public class InviterInfoAct extends BaseAct implements View.OnClickListener {
    private TitleBarLayout titleBar;
    private VCardViewI avatarView;
    private TextView userNameView;
    private Button rejectButton;
    private Button acceptButton;
    private String jid;
    private Dialog loadingDialog;
    private Dialog rejectDialog;
    private TextView rejectTitleView;
    private EditText rejectInput;
    private TextView cancelView;
    private TextView okView;
    /**
     * Stays -1 when the "bodytype" extra is missing. Only 406 and 400 produce a header text in
     * initViews.
     */
    private int bodyType = -1;
    private String requestId;
    private String groupJid;
    private LinearLayout msgLayout;

    /**
     * Starts empty so that initViews can append to it. It stays empty when the group is not cached
     * or the body type is neither 406 nor 400.
     */
    private String messageText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.act_invites_info);
        titleBar = findViewById(ResourceIds.id.titlebar_layout);
        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initViews();
    }

    private void initViews() {
        jid = getIntent().getStringExtra("jid");
        bodyType = getIntent().getIntExtra("bodytype", -1);
        requestId = getIntent().getStringExtra("requestid");
        groupJid = getIntent().getStringExtra("groupJID");
        // Any exception from the session or cache lookup is printed and leaves the header empty.
        // The rest of the screen still loads.
        try {
            final GroupInfo groupInfo = ClientSession.rootNode.getNetwork().getCachedGroup(groupJid);
            if(groupInfo != null) {
                String groupName = GroupCache.getDisplayName(groupInfo.detail.getGroup());
                if (bodyType == 406) { //邀请入群
                    messageText += "邀请您加入群:" + groupName;
                } else if (bodyType == 400) { //申请入群
                    messageText += "申请加入群:" + groupName;
                }
            }
        } catch (Exception e) { e.printStackTrace(); }

        TextView msgText = (TextView) findViewById(ResourceIds.id.msg4send);
        msgText.setText(messageText);
        avatarView = findViewById(ResourceIds.id.iv_avatar);
        userNameView = findViewById(ResourceIds.id.tv_UserName);
        msgLayout = findViewById(ResourceIds.id.msgLinear);
        TextView accountView = findViewById(ResourceIds.id.tv_UserAccount);
        rejectButton = findViewById(ResourceIds.id.btn_reject);
        acceptButton = findViewById(ResourceIds.id.btn_accept);


        // The name view is handed to VCardViewI together with the jid. This activity never writes
        // the user name itself.
        avatarView.setTvUserName(userNameView);
        avatarView.setJid(jid);
        String cardName = ContactUtils.jidToAccount(jid);
        accountView.setText("帐号：" + cardName);

        rejectButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);

        //被邀请人、申请人
        if(getIntent().getStringExtra("operateStatus").equals("0")){
            acceptButton.setVisibility(View.VISIBLE);
        }else{
            acceptButton.setVisibility(View.GONE);
        }

        addMessageViews();

    }


    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Reject only opens the reason dialog. No request is sent until OK is pressed with some
        // text.
        if (viewId == ResourceIds.id.btn_reject) {
            showRejectDialog();
        } else if (viewId == ResourceIds.id.btn_accept) {
            // SHOW_DIALOG is queued before the worker starts, so the main looper handles it first.
            // Its 30 s timeout is therefore already pending when any result arrives and can be
            // removed by that result. Accept passes true and a null reason, while reject passes
            // false and the typed reason.
            handler.sendEmptyMessage(SHOW_DIALOG);
            new Thread(new GroupReviewTask(handler,bodyType,true,jid,groupJid,requestId,null)).start();
        }
    }

    /**
     * 输入拒绝入群的原因
     */
    private void showRejectDialog() {
        // The dialog and its listeners are built once, on first use, and reused on later rejects.
        if (rejectDialog == null) {
            rejectDialog = new Dialog(InviterInfoAct.this, ResourceIds.style.loadingDialog);
            rejectDialog.setContentView(ResourceIds.layout.dialog_input_reject);
            // Back and outside taps cannot close it, so only the cancel and OK views do.
            rejectDialog.setCancelable(false);
            rejectDialog.setCanceledOnTouchOutside(false);
            rejectInput = (EditText) rejectDialog.findViewById(ResourceIds.id.et_inputReject);
            rejectTitleView = (TextView) rejectDialog.findViewById(ResourceIds.id.tv_title);
            rejectTitleView.setText("请输入拒绝原因");
            cancelView = (TextView) rejectDialog.findViewById(ResourceIds.id.tv_cancel);
            okView = (TextView) rejectDialog.findViewById(ResourceIds.id.tv_ok);

            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rejectInput.setText("");
                    rejectDialog.dismiss();
                }
            });
            okView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String input = rejectInput.getText().toString();
                    // TextUtils.isEmpty checks only length. Whitespace such as " " therefore
                    // passes and is sent as the reason.
                    if (!TextUtils.isEmpty(input)) {
                        handler.sendEmptyMessage(SHOW_DIALOG);
                        // The reason dialog stays open while the request runs. SEND_SUCCESS closes
                        // it, while after a failure it stays up so the user can retry.
                        new Thread(new GroupReviewTask(handler,bodyType,false,jid,groupJid,requestId,input)).start();
                    } else {
                        ToastAlone.showToast(getApplicationContext(), "请输入拒绝原因");
                    }
                }
            });
        }

        // Clearing on every show means a reopened dialog never carries over the last reason.
        rejectInput.setText("");
        rejectDialog.show();
    }


    private static final int SHOW_DIALOG = 10;
    private static final int SEND_SUCCESS = 0;
    private static final int SEND_FAILED = 1;
    /**
     * Used both as a message code and as a delay in milliseconds. SHOW_DIALOG posts this code
     * 30000 ms later, and a result message removes it. If it arrives, it is handled as a failed send.
     */
    private static final int WAIT_FOR_RESPONSE_TIMEOUT = 30000;


    /**
     * A Handler built without a Looper binds to the constructing thread's looper, here the main
     * thread. Messages posted from worker threads are therefore handled on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_DIALOG:
                    if (loadingDialog == null) {
                        loadingDialog = DialogHelper.createLoadingDialog(InviterInfoAct.this,
                                getString(ResourceIds.string.loading));
                    }
                    loadingDialog.show();
                    // Each SHOW_DIALOG schedules another timeout. For example, after two quick
                    // accepts two timeouts are pending, and removeMessages in the first result
                    // clears both.
                    handler.sendEmptyMessageDelayed(WAIT_FOR_RESPONSE_TIMEOUT, WAIT_FOR_RESPONSE_TIMEOUT);
                    break;
                case SEND_SUCCESS:
                    handler.removeMessages(WAIT_FOR_RESPONSE_TIMEOUT);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (rejectDialog != null){
                        rejectDialog.dismiss();
                    }
                    ToastAlone.showToast(getApplicationContext(), "发送成功");
                    finish();
                    break;
                // When the 30 s timeout fires, it falls through to the failure branch. The reject
                // dialog is left open there.
                case WAIT_FOR_RESPONSE_TIMEOUT:
                case SEND_FAILED:
                    handler.removeMessages(WAIT_FOR_RESPONSE_TIMEOUT);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    ToastAlone.showToast(getApplicationContext(), "发送失败");
                    break;
            }
        }
    };

    /**
     * 添加消息文本
     */
    private void addMessageViews() {
        // Both extras are shown as given. A missing extra gives null, which TextView shows as
        // empty text.
        String sendTime = getIntent().getStringExtra("time");
        String sendContent = getIntent().getStringExtra("message");

        TextView timeTxt = new TextView(this);
        TextView contentTxt = new TextView(this);
        timeTxt.setTextColor(getResources().getColor(ResourceIds.color.color_999999));
        contentTxt.setTextColor(getResources().getColor(ResourceIds.color.color_666666));

        timeTxt.setText(sendTime);
        timeTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);

        contentTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        contentTxt.setText(sendContent);

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so the 12 px gaps are not scaled by screen density.
        lp1.setMargins(0, 12, 0, 0);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.setMargins(0, 12, 0, 12);
        msgLayout.addView(timeTxt,lp1);
        msgLayout.addView(contentTxt,lp2);
        msgLayout.setVisibility(View.VISIBLE);
        
    }
}
