/*
 * Collects a student name, a parent role and an invitation code, checks them locally, then sends
 * them to the server in two background steps. submitStudent validates the input and stores it in
 * the studentName, role and invitation fields, then runs checkInvitationTask on the shared thread
 * pool. When that check returns an empty error with no data, it queues addStudentTask, which
 * registers the student. Both tasks report back only through numbered handler messages, so every
 * dialog, toast, broadcast and finish runs on the thread that created the handler. The role dialog
 * and the free-text role field work together through the text shown in roleTv.
 */
package com.dalsalix.messenger.ui.personal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.ui.stu.ManagerStuAct;
import com.dalsalix.messenger.utils.ToastAlone;
import com.dalsalix.messenger.views.GroupingTextWatcher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.ApiUrls;
import unnamed.DialogHelper;
import unnamed.HttpUtils;
import unnamed.RoleSelectDialog;
import unnamed.UserSession;
import unnamed.ClientSession;

public class AddStuAct extends BaseAct {

    private TitleBarLayout titleBar;

    private EditText studentNameEt;
    private ImageView nameClearIv;

    private EditText captchaEt;
    private ImageView captchaClearIv;

    private RelativeLayout roleLayout;
    private TextView roleTv;
    private RelativeLayout otherRoleLayout;
    private EditText otherRoleEt;

    private String studentName;
    private String invitation;
    private String role;

    private RoleSelectDialog roleDialog;

    /**
     * Message codes are 1 for a network or parse failure, 3 for an invalid invitation, 4 for an
     * invitation already used and 5 for a student added. The handler is built as a field
     * initializer with no Looper argument, so it binds to the thread constructing the activity;
     * this is how results from the pool threads reach the UI.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    DialogHelper.showMessageByResId(AddStuAct.this, "", R.string.network_error);
                    break;
                case 3:
                    DialogHelper.showMessageByResId(AddStuAct.this, "", R.string.add_child_invalid_invitation);
                    break;
                case 4:
                    DialogHelper.showMessageByResId(AddStuAct.this, "", R.string.add_child_invalid_used);
                    break;
                case 5:
                    ToastAlone.showToast(AddStuAct.this, getString(R.string.add_child_success));
                    // The flag is set before the broadcast is sent, so it is already true when
                    // ManagerStuAct reacts to that action.
                    ManagerStuAct.selectLastOnLoad = true;
                    Intent intent = new Intent("com.dalsalix.xmpp.ManagerStuAct.ACTION");
                    ApplicationC.appContext.sendBroadcast(intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.act_add_stu);

        titleBar = findViewById(R.id.titlebar_layout);
        titleBar.setOnBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();

            }
        });
        titleBar.setOnRightTextClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                submitStudent();
            }
        });

        studentNameEt = findViewById(R.id.parent_reg_stu_name_et);
        studentNameEt.addTextChangedListener(nameWatcher);
        studentNameEt.setOnFocusChangeListener(nameFocusListener);
        nameClearIv = findViewById(R.id.parent_reg_username_clear);

        // Clear icons start hidden; the text watchers and focus listeners below decide when they
        // appear.
        nameClearIv.setVisibility(View.INVISIBLE);
        nameClearIv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                studentNameEt.setText("");
            }
        });

        roleTv = findViewById(R.id.reg_parent_role_v);
        roleLayout = findViewById(R.id.reg_role_v);
        roleDialog = new RoleSelectDialog(this, R.style.DownToUpSlideDialog);
        roleDialog.setListener(new RoleSelectDialog.RoleSelectListener() {
            @Override
            public void onRoleSelected(String new_role) {
                // An empty selection stands for a custom role: roleTv shows the common_other label
                // and the free-text field appears with focus. submitStudent later recognises that
                // label and reads otherRoleEt instead. otherRoleLayout and otherRoleEt are looked
                // up further down, which works because this listener only runs after the user
                // opens the dialog.
                if (TextUtils.isEmpty(new_role)) {
                    roleTv.setText(getString(R.string.common_other));
                    otherRoleLayout.setVisibility(View.VISIBLE);
                    otherRoleEt.requestFocus();
                } else {
                    otherRoleLayout.setVisibility(View.GONE);
                    roleTv.setText(new_role);
                }
            }
        });
        roleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roleDialog.show();
            }
        });

        otherRoleEt = findViewById(R.id.reg_parent_role_oth_v);
        otherRoleLayout = findViewById(R.id.reg_role_oth_v);
        otherRoleLayout.setVisibility(View.GONE);

        captchaClearIv = findViewById(R.id.parent_reg_random_clear);
        // captchaEt is assigned a few lines later; a click can only come after onCreate returns,
        // so the field is set by then.
        captchaClearIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                captchaEt.setText("");
            }
        });
        captchaClearIv.setVisibility(View.INVISIBLE);

        // Whatever its name, this field holds the invitation code that submitStudent reads and
        // sends.
        captchaEt = findViewById(R.id.parent_reg_random_et);
        GroupingTextWatcher captchaWatcher = new GroupingTextWatcher(captchaEt, captchaClearIv);
        captchaEt.addTextChangedListener(captchaWatcher);
        captchaEt.setOnFocusChangeListener(captchaFocusListener);
    }

    private TextWatcher nameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any text, even a single space, shows the clear icon; empty text hides it with GONE.
            if (s.toString().length() > 0) {
                nameClearIv.setVisibility(View.VISIBLE);
            } else {
                nameClearIv.setVisibility(View.GONE);
            }
        }
    };

    View.OnFocusChangeListener nameFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View arg0, boolean hasFocus) {
            // Losing focus always hides the icon. Gaining focus shows it only when the field
            // already has text, so an empty focused field keeps it hidden.
            if (!hasFocus) {
                nameClearIv.setVisibility(View.GONE);
            } else {
                if (hasFocus) {
                    if (studentNameEt.getText().toString().length() > 0) {
                        nameClearIv.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    View.OnFocusChangeListener captchaFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View arg0, boolean hasFocus) {
            // Same rule as the name field, applied to the invitation field and its clear icon.
            if (!hasFocus) {
                captchaClearIv.setVisibility(View.GONE);
            } else {
                if (hasFocus) {
                    if (captchaEt.getText().toString().length() > 0) {
                        captchaClearIv.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * First network step, run on ApplicationC.threadPool. It reads the invitation field written by
     * submitStudent. The captcha_key and captcha pair comes from UserSession's userId and
     * userName, and is added only while the session is online.
     */
    Runnable checkInvitationTask = new Runnable() {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();

                params.put("invitation", invitation);

                if (UserSession.getInstance().online) {
                    params.put("captcha_key", UserSession.getInstance().userId);
                    params.put("captcha", UserSession.getInstance().userName);
                }

                String json = HttpUtils.postForm(ApiUrls.getInstance().getTestInvitationUrl(), params);
                // A blank body or one equal to HttpUtils.failMessage counts as a network failure
                // and posts message 1.
                if (!TextUtils.isEmpty(json) && !HttpUtils.failMessage.equals(json)) {
                    JSONObject result = new JSONObject(json);

                    // Everything below requires a non-null error field. A response where error is
                    // absent or null posts no message at all.
                    if (!result.isNull("error")) {
                        String error = result.getString("error");
                        if (error.equals("invalid invitation")) {

                            // errorCode 2 maps to message 3, and errorCode 3 maps to message 4.
                            // Any other code posts nothing, while a missing errorCode falls back
                            // to message 3.
                            if (result.has("errorCode")) {
                                int errorCode = result.getInt("errorCode");
                                if (errorCode == 2) {
                                    handler.sendEmptyMessage(3);
                                } else if (errorCode == 3) {
                                    handler.sendEmptyMessage(4);
                                }
                            } else {
                                handler.sendEmptyMessage(3);
                            }
                        } else if (error.equals("require_captcha")) {
                            // nothing is done when a captcha is required
                        } else {
                            // Only an empty error string with no data moves on to adding the
                            // student. The add step is queued as a second pool task rather than
                            // run inline.
                            if (TextUtils.isEmpty(error) && result.isNull("data")) {
                                ApplicationC.threadPool.execute(addStudentTask);
                            }
                        }
                    }
                } else {
                    handler.sendEmptyMessage(1);
                }

            } catch (Exception e) {
                // Any exception, including a JSONException from a malformed body, is reported to
                // the user as a network error.
                e.printStackTrace();
                handler.sendEmptyMessage(1);
            }
        }

    };

    /**
     * Second step, queued only by checkInvitationTask. It sends the trimmed name, the current
     * user's stored xsid, the space-free invitation and the role, plus the same online-only
     * captcha pair.
     */
    Runnable addStudentTask = new Runnable() {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();

                params.put("studentName", studentName);
                params.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
                params.put("invitation", invitation);
                params.put("role", role);
                if (UserSession.getInstance().online) {
                    params.put("captcha_key", UserSession.getInstance().userId);
                    params.put("captcha", UserSession.getInstance().userName);
                }

                String json = HttpUtils.postForm(ApiUrls.getInstance().getAddStudentOccupantUrl(), params);
                if (!TextUtils.isEmpty(json) && !HttpUtils.failMessage.equals(json)) {
                    JSONObject result = new JSONObject(json);

                    if (!result.isNull("error")) {
                        String error = result.getString("error");
                        if (error.equals("require_captcha")) {
                            handler.sendEmptyMessage(2);
                        } else if (error.equals("invaild invitation")) {
                            if (result.has("errorCode")) {
                                int errorCode = result.getInt("errorCode");
                                if (errorCode == 2) {
                                    handler.sendEmptyMessage(3);
                                } else if (errorCode == 3) {
                                    handler.sendEmptyMessage(4);
                                }
                            } else {
                                handler.sendEmptyMessage(3);
                            }
                        } else {
                            // Success requires the error field to be present and empty. Message 5
                            // then shows a toast, sets the ManagerStuAct flag, broadcasts and
                            // closes this screen.
                            if (TextUtils.isEmpty(error)) {
                                handler.sendEmptyMessage(5);
                            }
                        }
                    }
                } else {
                    handler.sendEmptyMessage(1);
                }

            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(1);
            }

        }
    };

    /**
     * Checks run in order and stop at the first failure with a dialog; the network check starts
     * only when all of them pass. Example: input "  Tom " passes the empty test, trims to "Tom"
     * and is stored. Input made only of spaces passes the first test but is empty after trimming,
     * so the invalid-name message appears and focus returns to the field.
     */
    private void submitStudent() {
        studentName = studentNameEt.getText().toString();
        if (TextUtils.isEmpty(studentName)) {
            DialogHelper.showMessageByResId(this, "", R.string.add_child_name_please_input);
            return;
        } else {
            studentName = studentName.trim();
            if (TextUtils.isEmpty(studentName)) {
                DialogHelper.showMessageByResId(this, "", R.string.add_child_name_invalid);
                studentNameEt.requestFocus();
                return;
            }
        }

        // The limit applies to the trimmed name: 20 characters pass, 21 are rejected.
        if (studentName.length() > 20) {
            DialogHelper.showMessageByResId(this, "", R.string.add_child_name_limit_twenty);
            return;
        }

        role = roleTv.getText().toString().trim();

        // When roleTv shows the "other" label set by the role dialog, the typed custom role
        // replaces it. An empty custom role then fails the next check.
        if (getString(R.string.common_other).equals(role)) {
            role = otherRoleEt.getText().toString().trim();
        }

        if (TextUtils.isEmpty(role)) {
            DialogHelper.showMessageByResId(this, "", R.string.parent_role_please_input);
            return;
        } else {
            // The role limit is 10 characters, counted after trimming.
            if (role.length() > 10) {
                DialogHelper.showMessageByResId(this, "", R.string.parent_role_limit_ten);
                return;
            }
        }

        invitation = captchaEt.getText().toString().trim();
        // Every space is removed, not only the outer ones, so "1234 5678" is sent as "12345678".
        invitation = invitation.replace(" ", "");
        if (TextUtils.isEmpty(invitation)) {
            DialogHelper.showMessageByResId(this, "", R.string.add_child_captcha_please_input);
            return;
        }

        // All three fields are written before the task is queued, because both background tasks
        // read them directly.
        ApplicationC.threadPool.execute(checkInvitationTask);

    }
}
