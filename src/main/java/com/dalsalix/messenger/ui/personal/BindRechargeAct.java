/*
 * Lets the user redeem a recharge card code against the account. On create it asks
 * ProfilePresenter for the account. It then shows one of two layouts depending on whether a phone
 * number (info.username) is bound, and prompts the user to bind one when it is not. The code field
 * reformats itself into space-separated groups of four, caps input at 15 digits and enables the
 * recharge button only at exactly that length. bindRechargeImmediate strips the spaces and hands
 * the code to BalancePresenter. Its onBalanceChanged callback then chooses between a success toast
 * that closes the screen and an error toast.
 */
package com.dalsalix.messenger.ui.personal;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.PhoneUtils;
import com.dalsalix.messenger.utils.ToastAlone;
import com.dalsalix.messenger.web.WebViewActivity;

import java.util.List;

import unnamed.AccountCallbacks;
import unnamed.AccountInfo;
import unnamed.BalanceCallbacks;
import unnamed.BalancePresenter;
import unnamed.RechargeItem;
import unnamed.ClientSession;
import unnamed.MessageDialog2;
import unnamed.ProfilePresenter;

public class BindRechargeAct extends BaseAct
        implements AccountCallbacks.AccountInfoCallback, BalanceCallbacks.BalanceListener {

    private TitleBarLayout titleBar;
    // p1显示暂无绑定手机号(linearLayout)
    private LinearLayout recharge1Layout;
    // p2有绑定手机号(linearLayout)
    private LinearLayout recharge2Layout;
    private TextView bindPhoneTv;
    private EditText rechargeCodeEt;
    private Button rechargeBtn;

    private ProfilePresenter bindInfoPresenter;
    private BalancePresenter rechargePresenter;
    private AccountInfo bindInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bind_recharge);
        initViews();
        initPresenters();
    }

    private void initViews() {
        recharge1Layout = findViewById(R.id.ll_recharge_1);
        recharge2Layout = findViewById(R.id.ll_recharge_2);

        bindPhoneTv = findViewById(R.id.tv_bind_phone);

        rechargeCodeEt = findViewById(R.id.et_recharge_code);
        rechargeBtn = findViewById(R.id.btn_recharge);

        // titlebar
        titleBar = findViewById(R.id.titlebar_layout);
        titleBar.setTitle(R.string.bind_recharge_title);
        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rechargeCodeEt.addTextChangedListener(new TextWatcher() {
            private String previousText;  // 变化前
            private String separator = " ";  // 分割符
            private int groupSize = 4; // 间隔
            // Set just before this watcher calls setText itself, so the nested onTextChanged that
            // setText triggers returns early instead of reformatting a second time.
            private boolean selfChange = false; // 是否触发

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Saved so that an edit making the text too long can be undone by restoring it.
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                /**
                 * 重点在这里：如果变化后的文本数与本身不一样(previousText)，并且字符串长度已经超过限制，那么就把原字符串设置回去。
                 */
                String changeText = s.toString();
                // Checked on the raw text, before the selfChange test: 18 is 15 digits plus 3
                // spaces. Restoring previousText triggers a nested call, which passes this check
                // and then clears selfChange.
                if (changeText.length() > 18) { // 15位加上3个分隔符
                    selfChange = true;
                    rechargeCodeEt.setText(previousText);
                    return;
                }
                String phoneNumber = changeText.replace(" ", "");
                if (selfChange) {
                    selfChange = false;
                    return;
                }
                // 删除时
                if (before == 1 && count == 0) {
                    // Separators sit at indexes 4, 9 and 14, exactly the values where (start - 4)
                    // % 5 == 0. When one character is removed at such an index, it was a
                    // separator, so the digit before it is removed too and the cursor steps back.
                    // Example: backspacing over the space in "1234 5678" leaves "12345678" with
                    // start 4. Cutting index 3 gives "1235678", which regroups to "1235 678" with
                    // the cursor at 3.
                    if (start != 0 && (start - groupSize) % (groupSize + 1) == 0) {
                        changeText = changeText.substring(0, start - separator.length())
                                + changeText.substring(start, changeText.length());
                        phoneNumber = changeText.replace(" ", "");
                        start--;
                    }
                } else {
                    // On insertion the cursor moves past the typed character, plus one more when
                    // it lands on a separator slot. Example: typing a fifth digit at start 4 gives
                    // start 6, just after "1234 5".
                    if (start != 0 && (start - groupSize) % (groupSize + 1) == 0) {
                        start++;
                    }
                    start++;
                }
                // Digits are regrouped from scratch as 4-4-4-rest, whatever spacing the edit left.
                // For example, "123456789" becomes "1234 5678 9".
                int length = phoneNumber.length();
                String result;
                if (length < 4) {
                    result = phoneNumber.substring(0, length);
                } else {
                    // group1 4 位数字
                    result = phoneNumber.substring(0, 4) + separator;
                    if (length < 8) {
                        // group2 4 位数字
                        result += phoneNumber.substring(4, length);
                    } else {
                        result += phoneNumber.substring(4, 8) + separator;
                        if (length < 12) {
                            // group3 4 位数字
                            result += phoneNumber.substring(8, length);
                        } else {
                            // 剩余数字
                            result += phoneNumber.substring(8, 12) + separator;
                            result += phoneNumber.substring(12, length);
                        }
                    }
                }
                // Clamped because setSelection needs an index inside the new text.
                if (start > result.length()) {
                    start = result.length();
                }
                selfChange = true;
                rechargeCodeEt.setText(result);
                // When the field was empty before this change, as with a paste into an empty
                // field, the cursor goes to the end instead of the computed position.
                rechargeCodeEt.setSelection(TextUtils.isEmpty(previousText) ? result.length() : start);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String changeText = rechargeCodeEt.getText().toString();
                // Only a full 15-digit code, which formats to exactly 18 characters, enables the
                // button.
                if (changeText.length() == 18) {
                    rechargeBtn.setEnabled(true);
                } else {
                    rechargeBtn.setEnabled(false);
                }
            }
        });
    }

    private void initPresenters() {
        // load account info
        bindInfoPresenter = new ProfilePresenter(this);
        bindInfoPresenter.loadProfile();
        rechargePresenter = new BalancePresenter(this);
    }

    /**
     * Called only from onAccountLoaded when no phone is bound. The bind action opens the web page
     * with the stored xsid and the loaded username; the ignore action just closes the dialog.
     */
    private void showBindDialog() {
        MessageDialog2.Builder builder = new MessageDialog2.Builder(this);
        builder.setTitle("提示");
        builder.setMessageRes(R.string.bind_recharge_prompt_5);
        builder.setNegativeButton("前往绑定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        WebViewActivity.start2(BindRechargeAct.this, ClientSession.rootNode.currentUser.getStoredXsid(),
                                bindInfo.username);
                    }
                }).start();
            }
        });
        builder.setPositiveButton("忽略", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.build().show();
    }

    // 绑定立即充值
    public void bindRechargeImmediate(View view) {
        // 去掉输入中的空格
        String bindRecharge = rechargeCodeEt.getText().toString().trim().replace(" ", "");
        // The code has the signature of a layout click handler, a public method taking one View.
        // It goes out without spaces, and the outcome arrives through onBalanceChanged, not as a
        // return value.
        rechargePresenter.loadBalanceOf(bindRecharge);
    }

    @Override
    public void onAccountLoaded(AccountInfo info) {
        // Kept so showBindDialog can read the username.
        bindInfo = info;
        if (!TextUtils.isEmpty(info.username)) { // 绑定过手机号
            recharge1Layout.setVisibility(View.GONE);
            recharge2Layout.setVisibility(View.VISIBLE);
            bindPhoneTv.setText(PhoneUtils.showSpacePhone(info.username));
        } else {
            recharge1Layout.setVisibility(View.VISIBLE);
            recharge2Layout.setVisibility(View.GONE);
            showBindDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Both presenters are released before the activity is torn down: bindInfoPresenter by
        // detach and rechargePresenter by dispose.
        bindInfoPresenter.detach();
        rechargePresenter.dispose();
        super.onDestroy();
    }

    @Override
    public void onBalanceLoaded(double balance) {

    }

    @Override
    public void onRechargeListLoaded(List<RechargeItem> records) {

    }

    @Override
    public void onBalanceChanged(double balance) {
        // Any positive new balance counts as a successful recharge. Zero or less shows the error
        // toast asking the user to check the 15-digit card number.
        if (balance > 0) {
            ToastAlone.showToast("充值成功");
            finish();
        } else {
            ToastAlone.showToastCenter("您的输入有误\n请核对15位充值卡账号再试试吧！");
        }
    }
}
