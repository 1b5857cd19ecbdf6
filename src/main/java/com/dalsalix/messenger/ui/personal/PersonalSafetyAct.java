/*
 * Security settings screen: it shows the login account, a masked password, the bound phone and
 * email, and third-party account bindings, where type 1 drives the WeChat row, 2 the Weibo row and
 * 3 the QQ row. onResume passes cached user info through updateIMEVCard, which is also an
 * @Subscribe event handler, ignores other users and fills the rows through showVCard. Binding
 * state lives in three MessageMeta fields that updateBindingState rebuilds from presenter results,
 * or from the list stored in AccountPrefs under the user's jid when results are null. Clicking an
 * unbound row starts that platform's login and hands the tokens to presenter.onStatus. Clicking a
 * bound row offers rebind, or unbind after confirmation through presenter.onCodeReceived. Changing
 * the password first requires re-entering the current one.
 */
package com.dalsalix.messenger.ui.personal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.ui.account.AccountPrefs;
import com.dalsalix.messenger.ui.account.HistoryRpcUserStore;
import com.dalsalix.messenger.ui.group.EditTextContextAct;
import com.dalsalix.messenger.ui.setting.HoldDeviceActivity;
import com.dalsalix.messenger.utils.PhoneUtils;
import com.dalsalix.messenger.utils.ToastAlone;
import com.taobao.weex.bug.WeexActivity;
import com.taobao.weex.bug.WeexPagePaths;

import java.util.List;

import unnamed.AccountInfo2;
import unnamed.ClientSession;
import unnamed.ContactUtils;
import unnamed.MessageDialog2;
import unnamed.MessageMeta;
import unnamed.PasswordDialogFactory;
import unnamed.QqShareHelper;
import unnamed.ThirdPartyAccountPresenter;
import unnamed.AccountBindDialog;
import unnamed.UiCallbacks;
import unnamed.UserInfo2;
import unnamed.UserInfoCache;
import unnamed.VCardEvents;
import unnamed.WeChatAuthHelper;
import unnamed.WeiboShareHelper;
import unnamed.Subscribe;

/**
 * 个人信息-安全
 *
 */
public class PersonalSafetyAct extends BaseAct implements UiCallbacks.SearchListener, android.view.View.OnClickListener {
    private TitleBarLayout titleBar;
    private UserInfo2 userInfo;
    private TextView loginAccountView;
    private TextView modifyPasswordView;
    private TextView bindPhoneView;
    private TextView bindEmailView;
    private TextView bindQQView;
    private TextView bindWeiXinView;
    private TextView bindWeiBoView;
    private TextView holdDeviceView;
    private Dialog passwordDialog = null;
    /**
     * Created in initPresenter with this activity. onSuccess is called on it in onDestroy.
     */
    private UiCallbacks.PrimaryListener presenter;
    /**
     * A non-null value for each of these three fields is what marks that platform as bound in
     * handleBindClick.
     */
    private MessageMeta weixinBind;
    private MessageMeta weiboBind;
    private MessageMeta qqBind;
    private AccountBindDialog thirdPartyDialog;

    // 验证原密码
    private PasswordDialogFactory.PasswordValidator passwordVerifier = new PasswordDialogFactory.PasswordValidator() {
        @Override
        public boolean validate(String password) {
            if (!TextUtils.isEmpty(password.trim())) {
                AccountInfo2 account = new HistoryRpcUserStore(PersonalSafetyAct.this).getLatestUser();
                String oldPassword = account != null ? account.password : null;
                if (oldPassword != null && oldPassword.startsWith("#$newPWD#$"))
                    oldPassword = oldPassword.replace("#$newPWD#$", "");
                if (password.equals(oldPassword)) {
                    PersonalSafetyAct.this.startActivity(new Intent(PersonalSafetyAct.this, ChangePwdAct.class));
                    return true;
                } else {
                    ToastAlone.showToast("密码错误");
                    return false;
                }
            } else {
                ToastAlone.showToast("请输入密码");
                return false;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_personal_safety);
        titleBar = (TitleBarLayout) findViewById(R.id.titlebar_layout);
        titleBar.setOnBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Must run before initPresenter, because updateBindingState writes to the bind views.
        initViews();
        initPresenter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the cache again on every resume, so the rows show the current cached values each
        // time the screen returns.
        UserInfo2 info = UserInfoCache.getInstance().getUserInfo(ClientSession.rootNode.currentUser.userBuilder.getJid());
        VCardEvents.UserEvent event = new VCardEvents.UserEvent();
        event.user = info;
        updateIMEVCard(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_ModifyPassword_Info:
            // The dialog is built once and reused. Its input is cleared before each show so
            // previously typed text is not left in the field.
            if (passwordDialog == null) {
                passwordDialog = PasswordDialogFactory.createPasswordDialog(PersonalSafetyAct.this, passwordVerifier);
            }
            EditText passwordEditText1 = (EditText) passwordDialog.findViewById(R.id.et_EditContent);
            passwordEditText1.setText(null);
            passwordDialog.show();
            break;
        case R.id.tv_BindPhone_Info:
            // Nothing happens until user info has loaded. An empty phone opens the bind page,
            // otherwise the current-phone page, each with an appname parameter appended.
            if (userInfo != null) {
                if (TextUtils.isEmpty(userInfo.phone)) {
                    String url = WeexPagePaths.getInstance().getBindPhonePath() + "appname=" + getString(R.string.app_name);
                    WeexActivity.start(getApplicationContext(), url);
                } else {
                    String url = WeexPagePaths.getInstance().getCurrentPhonePath() + "appname=" + getString(R.string.app_name);
                    WeexActivity.start(getApplicationContext(), url);
                }
            }
            break;
        case R.id.tv_BindEmail_Info:
            if (userInfo != null) {
                EditTextContextAct.startEmailEdit(this, userInfo.email, 30, 0);
            }
            break;
        case R.id.tv_BindQQ_Info:
            handleBindClick(qqBind != null, 3);
            break;
        case R.id.tv_BindWeiXin_Info:
            WeChatAuthHelper wachatHelper = WeChatAuthHelper.getInstance(this);
            // WeChat binding starts only when the helper reports it ready; otherwise a message
            // asks for the app.
            if (wachatHelper.isWeChatReady()) {
                handleBindClick(weixinBind != null, 1);
            } else {
                ToastAlone.showToast(getString(R.string.vcard_no_weixin));
            }
            break;
        case R.id.tv_BindWeiBo_Info:
            handleBindClick(weiboBind != null, 2);
            break;
        case R.id.tv_hold_device_Info: {
            startActivity(new Intent(this, HoldDeviceActivity.class));
        }
        break;
        default:
            break;
        }
    }

    @Subscribe
    public void updateIMEVCard(VCardEvents.UserEvent uae) {
        // Only events for the logged-in user's jid update this screen.
        if (uae != null && uae.user != null && uae.user.jid.equals(ClientSession.rootNode.currentUser.userBuilder.getJid())) {
            showVCard(uae.user);
        }
    }

    public void showVCard(UserInfo2 user) {
        // The mask has one '*' per character of the stored password after removing the prefix:
        // "#$newPWD#$abc12" shows "*****". With no account or an empty password it shows 15 stars.
        // userInfo is kept even if the views are not yet bound.
        if (user != null) {
            if (null != loginAccountView) {
                loginAccountView.setText(ContactUtils.jidToAccount(user.jid));
                AccountInfo2 account = new HistoryRpcUserStore(this).getLatestUser();
                StringBuffer sb = new StringBuffer();
                if (account != null && !TextUtils.isEmpty(account.password)) {
                    String psw = account.password;
                    if (psw.startsWith("#$newPWD#$")) {
                        psw = psw.replace("#$newPWD#$", "");
                    }
                    for (int i = 0; i < psw.length(); i++) {
                        sb.append("*");
                    }
                } else {
                    sb.append("***************");
                }
                modifyPasswordView.setText(sb.toString());
                if (!TextUtils.isEmpty(user.phone)) {
                    bindPhoneView.setText(PhoneUtils.hideMiddlePhone(user.phone));
                } else {
                    bindPhoneView.setText(R.string.vcard_to_bind);
                }
                bindEmailView.setText(user.email);
            }
            this.userInfo = user;
        }
    }

    @Override
    public void onResults(List<MessageMeta> results) {
        // A null list means "reload from storage": the JSON saved in AccountPrefs under the user's
        // jid is parsed instead.
        if (results == null) {
            results = ThirdPartyAccountPresenter.parseAccounts(AccountPrefs.getInstance().getString(ClientSession.rootNode.currentUser.userBuilder.getJid()));
        }
        updateBindingState(results);
    }

    @Override
    public void onError(String message) {
        // An empty message falls back to the generic request_failed string.
        if (TextUtils.isEmpty(message)) {
            ToastAlone.showToast(this, R.string.request_failed, 0);
        } else {
            ToastAlone.showToast(this, message);
        }
    }

    @Override
    public void onStart2() {
        // After bind and unbind, the displayed state is rebuilt from the stored list through
        // onResults(null).
        ToastAlone.showToast(this, "绑定成功");
        onResults(null);
    }

    @Override
    public void onFinish() {
        ToastAlone.showToast(this, "解除绑定成功");
        onResults(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with these request codes go to the QQ and Weibo helpers respectively; other
        // codes are ignored.
        if (requestCode == 11101) {
            QqShareHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 32973) {
            WeiboShareHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.onSuccess();
        }
        super.onDestroy();
    }

    private void updateBindingState(List<MessageMeta> items) {
        // All three entries are reset first, so any platform missing from the list shows as
        // unbound. For a repeated type the later entry wins, and unknown types are ignored.
        weixinBind = null;
        weiboBind = null;
        qqBind = null;
        bindWeiXinView.setText(R.string.vcard_to_bind);
        bindWeiBoView.setText(R.string.vcard_to_bind);
        bindQQView.setText(R.string.vcard_to_bind);
        if (items != null) {
            for (MessageMeta item : items) {
                switch (item.type) {
                case 1:
                    weixinBind = item;
                    bindWeiXinView.setText(item.summary);
                    break;
                case 2:
                    weiboBind = item;
                    bindWeiBoView.setText(item.summary);
                    break;
                case 3:
                    qqBind = item;
                    bindQQView.setText(item.summary);
                    break;
                }
            }
        }
    }

    /**
     * bind is true when the platform is already bound. In that case the shared sheet is created
     * once, and its listener is replaced on every call so it captures the current type. Position 0
     * rebinds through bindThirdParty, and position 1 unbinds only after the confirmation dialog's
     * OK; cancel does nothing. An unbound platform goes straight to login.
     */
    private void handleBindClick(boolean bind, final int type) {
        if (bind) {
            if (thirdPartyDialog == null) {
                thirdPartyDialog = new AccountBindDialog(this, R.style.DownToUpSlideDialog);
            }

            if (thirdPartyDialog != null) {
                thirdPartyDialog.setListener(new AccountBindDialog.AccountBindListener() {
                    @Override
                    public void onAction(int position) {
                        switch (position) {
                        case 0:
                            bindThirdParty(type);
                            break;
                        case 1:
                            MessageDialog2.Builder builder = new MessageDialog2.Builder(PersonalSafetyAct.this);
                            builder.setMessage(getString(R.string.third_part_unbind_prompt));
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (presenter != null) {
                                        presenter.onCodeReceived(type);
                                    }
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.build().show();
                            break;
                        }
                    }
                });
                thirdPartyDialog.show();
            }
        } else {
            bindThirdParty(type);
        }
    }

    /**
     * Each platform callback forwards tokens only when authorised and the presenter exists. The
     * argument layout differs: WeChat sends (accessToken, refreshToken, ""), Weibo sends
     * (accessToken, "", expiresIn) and QQ sends (accessToken, openId, "").
     */
    private void bindThirdParty(final int type) {
        switch (type) {
        case 1:
            WeChatAuthHelper.WeixinAuthListener weixinAuthListener = new WeChatAuthHelper.WeixinAuthListener() {
                @Override
                public void onResult(boolean hasAuth, String type2, String accessToken, String refreshToken) {
                    if (hasAuth && presenter != null) {
                        presenter.onStatus(type, accessToken, refreshToken, "");
                    }
                }
            };
            // 微信授权
            WeChatAuthHelper.getInstance(this).login(weixinAuthListener);
            break;
        case 2:
            WeiboShareHelper.ShareCallback wibotListener = new WeiboShareHelper.ShareCallback() {
                @Override
                public void onResult(boolean hasAuth, String uid, String accessToken, String expiresIn) {
                    if (hasAuth&& presenter != null) {
                        presenter.onStatus(type, accessToken, "", expiresIn);
                    }
                }
            };
            // 微博授权
            WeiboShareHelper.getInstance().login(this, wibotListener);
            break;
        case 3:
            QqShareHelper.LoginCallback qqAuthListener = new QqShareHelper.LoginCallback() {

                @Override
                public void onResult(boolean hasAuth, String errMsg, String accessToken, String openId) {
                    if (hasAuth && presenter != null) {
                        presenter.onStatus(type, accessToken, openId, "");
                    }
                }
            };
            // qq授权
            QqShareHelper.getInstance().login(this, qqAuthListener);
            break;
        }
    }

    private void initPresenter() {
        presenter = new ThirdPartyAccountPresenter(this);
        // Rows are first reset to "to bind", then the current jid is passed to
        // presenter.onFailure.
        updateBindingState(null);presenter.onFailure(ClientSession.rootNode.currentUser.userBuilder.getJid());
    }

    /**
     * Every row except the login account is clickable. All clicks go to onClick, which dispatches
     * on the view id.
     */
    private void initViews() {
        loginAccountView = (TextView) findViewById(R.id.tv_loginAccount_Info);
        modifyPasswordView = (TextView) findViewById(R.id.tv_ModifyPassword_Info);
        bindPhoneView = (TextView) findViewById(R.id.tv_BindPhone_Info);
        bindEmailView = (TextView) findViewById(R.id.tv_BindEmail_Info);
        bindQQView = (TextView) findViewById(R.id.tv_BindQQ_Info);
        bindWeiXinView = (TextView) findViewById(R.id.tv_BindWeiXin_Info);
        bindWeiBoView = (TextView) findViewById(R.id.tv_BindWeiBo_Info);
        holdDeviceView = (TextView) findViewById(R.id.tv_hold_device_Info);
        modifyPasswordView.setOnClickListener(this);
        bindPhoneView.setOnClickListener(this);
        bindEmailView.setOnClickListener(this);
        bindQQView.setOnClickListener(this);
        bindWeiXinView.setOnClickListener(this);
        bindWeiBoView.setOnClickListener(this);
        holdDeviceView.setOnClickListener(this);
    }

}
