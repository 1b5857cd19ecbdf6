/*
 * Sets a new password for the logged-in account. The account shown at the top is derived from the
 * current user's jid. submitPassword validates the new password and its confirmation, then passes
 * the stored old password and the new one to PasswordPresenter. Results come back through onError,
 * where code 4 is the success path: it saves the new credentials to the local user store and,
 * after a dialog, returns to the main window.
 */
package com.dalsalix.messenger.ui.personal;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.IMEMainWindowControllerFlavor;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.ui.account.AccountPrefs;
import com.dalsalix.messenger.ui.account.HistoryRpcUserStore;
import com.dalsalix.messenger.utils.ToastAlone;

import unnamed.AccountInfo2;
import unnamed.Callbacks;
import unnamed.ClientSession;
import unnamed.ContactUtils;
import unnamed.DialogHelper;
import unnamed.MessageDialog2;
import unnamed.PasswordPresenter;

/**
 * 重设密码
 */
public class ChangePwdAct extends BaseAct implements Callbacks.ErrorCallback {

    private TitleBarLayout titleBar;
    // 登录账号
    private TextView accountInfoTv;
    // 新密码
    private EditText newPwdEt;
    // 确认新密码
    private EditText confirmPwdEt;

    private Callbacks.StatusCallback presenter;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.act_change_pwd);

        titleBar = findViewById(R.id.titlebar_layout);
        titleBar.setRightText(R.string.common_save);
        titleBar.setTitle(R.string.reg_pwd_title);

        titleBar.setOnRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });
        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The presenter is held through the Callbacks.StatusCallback type: onResult starts the
        // change, and onComplete is called from onDestroy.
        presenter = new PasswordPresenter(this);
        accountInfoTv = findViewById(R.id.tv_loginAccount_Info);
        accountInfoTv.setText(ContactUtils.jidToAccount(ClientSession.rootNode.currentUser.userBuilder.getJid()));
        newPwdEt = findViewById(R.id.et_NewPassword);
        confirmPwdEt = findViewById(R.id.et_NewPasswordAgain);
    }

    /**
     * Checks run in order and stop at the first failure: empty, ContactUtils.isValidPassword,
     * length under 6, digits only with fewer than 9 characters, repeated characters, then an empty
     * or mismatched confirmation. Example: "12345678" passes the length test but is only eight
     * digits, so it gets the under-9-digits message if isValidPassword accepts it.
     */
    private void submitPassword() {
        String password = newPwdEt.getText().toString();
        if (TextUtils.isEmpty(password)) {
            DialogHelper.showMessage(this, "", "请输入新密码");
            return;
        } else if (!ContactUtils.isValidPassword(password)) {
            DialogHelper.showMessage(this, "", "密码由8-16位数字和字母组成");
            return;
        } else if (password.length() < 6) {
            DialogHelper.showMessage(this, "", "密码长度不能小于6位");
            return;
        } else if (password.length() < 9 && password.matches("[0-9]+")) {
            DialogHelper.showMessage(this, "", "密码不能是9位以下纯数字");
            return;
        } else if (ContactUtils.isRepeatedChars(password)) {
            DialogHelper.showMessage(this, "", "密码不能是相同字母或数字的组合");
            return;
        }
        String passwordAgain = confirmPwdEt.getText().toString();
        if (TextUtils.isEmpty(passwordAgain)) {
            DialogHelper.showMessage(this, "", "请输入确认密码");
            return;
        } else if (!password.equals(passwordAgain)) {
            ToastAlone.showToast(this, "两次填写的密码不一致");
            return;
        }
        // The save button is disabled before the request, so a second tap cannot send another
        // change.
        titleBar.setRightEnabled(false);
        if (presenter != null) {
            // The old password is not typed on this screen; it is taken from the latest user saved
            // in HistoryRpcUserStore.
            String oldPassword = new HistoryRpcUserStore(this).getLatestUser().password;
            presenter.onResult(oldPassword, password);
        }
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.onComplete();
        }
        super.onDestroy();
    }

    @Override
    public void onError(int errcode, String reason) {
        // Codes are 1 for an invalid user, 2 for a wrong original password, 3 for a failed change
        // (using the server reason when given), 4 for success and 5 for a network error. Any other
        // code shows nothing.
        switch (errcode) {
            case 1:
                DialogHelper.showMessage(this, "", "无效的用户，请重新登录重试");
                break;
            case 2:
                ToastAlone.showToast(this, "原始密码错误!");
                break;
            case 3:
                DialogHelper.showMessage(this, "", TextUtils.isEmpty(reason) ? "更改密码错误" : reason);
                break;
            case 4:
                // On success, the stored value for the current index key is blanked. The account
                // is then saved again with the current jid and with the new password behind a
                // marker prefix.
                AccountPrefs lifecycle = AccountPrefs.getInstance();
                String index = lifecycle.getIndexKey();
                lifecycle.updateIndex(getApplicationContext(), index, "");

                HistoryRpcUserStore userStore = HistoryRpcUserStore.peekInstance();
                AccountInfo2 account = new AccountInfo2();
                account.account = index;
                account.password = "#$newPWD#$" + newPwdEt.getText().toString();
                account.jid = ClientSession.rootNode.currentUser.userBuilder.getJid();
                userStore.addUser(account);
                MessageDialog2.Builder builder = new MessageDialog2.Builder(this);
                builder.setMessage("修改密码成功");
                builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming the dialog opens the main window and closes this screen.
                        Intent mainIntent = new Intent(ChangePwdAct.this, IMEMainWindowControllerFlavor.class);
                        startActivity(mainIntent);
                        finish();
                    }
                });
                builder.build().show();
                break;
            case 5:
                DialogHelper.showMessage(this, "", getString(R.string.network_error));
                break;
        }
    }

}
