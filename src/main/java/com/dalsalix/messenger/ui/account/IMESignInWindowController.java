/*
 * Drives the sign-in screen: it prefills credentials from saved history, validates input, runs
 * password or third-party logins off the main thread, and moves to the main window on success.
 * Worker threads and SDK callbacks report back through `handler` with numbered messages: 10001 and
 * 10002 open and close the loading dialog, 7, 10 and 13 start web registration, 8, 11 and 14
 * finish a third-party login, and 9, 12 and 15 show its errors. Every successful login ends in
 * onLoginSuccess, after the new identity has been written to AccountPrefs (and, for password
 * logins, to the RPC history store). Subclasses supply the debug tools, the login message,
 * registration and the forgot-password screen.
 */
package com.dalsalix.messenger.ui.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dttpay.jiaofutong.R;
import com.dalsalix.base.view.CaptchaKeyView;
import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.IMEMainWindowControllerFlavor;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.PreferencesManager;
import com.dalsalix.messenger.utils.ToastAlone;

import java.util.Calendar;

import unnamed.AccountEntry;
import unnamed.AccountInfo2;
import unnamed.ApkDownloader;
import unnamed.AppUpdateInfo;
import unnamed.CaptchaTask;
import unnamed.DeviceInfo;
import unnamed.DialogHelper;
import unnamed.EventTracker;
import unnamed.QqLoginTask;
import unnamed.QqShareHelper;
import unnamed.UpdateInfo;
import unnamed.UserProfile;
import unnamed.UserSession2;
import unnamed.ViewUtils;
import unnamed.WeChatAuthHelper;
import unnamed.WeiboShareHelper;
import unnamed.ClientSession;

public abstract class IMESignInWindowController extends BaseAct implements View.OnClickListener {
    private PopupWindow historyPopup;
    private EditText usernameField, passwordField;
    private ImageView historyUserImage;
    private HistoryUserAdapter historyAdapter;
    private Context context;
    private CaptchaKeyView captchaView;

    private Dialog loadingDialog;
    private Dialog versionDialog;
    private final int loginTypeFirst = 1;
    private final int loginTypeSecond = 2;
    /**
     * Set once the update dialog has been shown, so this activity instance shows it at most once.
     */
    private Boolean versionChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sign_in);
        // initDebugTools runs before `context` and the view fields are assigned, so an
        // implementation cannot use them.
        if (ApplicationC.isLinyiChannel) {
            initDebugTools();
        }
        context = this;
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The legacy HistoryUserStore wins when it has any users; the RPC store is read only when
        // it is empty. The history button is hidden only when both stores are empty.
        // onLoginSuccess clears the legacy store, so after one successful login the prefill comes
        // from the RPC store.
        HistoryUserStore store = new HistoryUserStore(getApplicationContext());
        if (store.getUsers().size() > 0) {
            findViewById(R.id.linear_button).setVisibility(View.VISIBLE);

            AccountEntry entry = store.getLastUser();

            if (null != entry) {
                usernameField.setText(entry.account);
                // Puts the caret after the restored account text.
                usernameField.setSelection(usernameField.getText().toString().length());
                passwordField.setText(entry.password);
            }
        } else {
            HistoryRpcUserStore historyUserStore = HistoryRpcUserStore.getInstance(getApplicationContext());
            if (historyUserStore.getUsers().size() > 0) {
                findViewById(R.id.linear_button).setVisibility(View.VISIBLE);
                AccountInfo2 entry = historyUserStore.getLatestUser();
                if (null != entry) {
                    usernameField.setText(entry.account);
                    usernameField.setSelection(usernameField.getText().toString().length());
                    passwordField.setText(entry.password);
                }
            } else {
                findViewById(R.id.linear_button).setVisibility(View.GONE);
            }
        }


    }

    private void initViews() {
        usernameField = (EditText) findViewById(R.id.login_username_et);
        passwordField = (EditText) findViewById(R.id.login_pwd_et);
        historyUserImage = (ImageView) findViewById(R.id.login_historyuser_iv);
        captchaView = (CaptchaKeyView) findViewById(R.id.sign_captcha);

        // view listeners
        findViewById(R.id.login_but).setOnClickListener(this);
        findViewById(R.id.login_register).setOnClickListener(this);
        findViewById(R.id.linear_button).setOnClickListener(this);
        findViewById(R.id.login_forgot_pwd_but).setOnClickListener(this);
        findViewById(R.id.iv_weixin).setOnClickListener(this);
        findViewById(R.id.iv_QQ).setOnClickListener(this);
        findViewById(R.id.iv_weibo).setOnClickListener(this);

        // Only a forced update is raised while the screen is being built.
        if (UpdateInfo.hasUpdate && UpdateInfo.forceUpdate) {
            showUpdateIfNeeded(new AppUpdateInfo(UpdateInfo.detail, UpdateInfo.hasUpdate, UpdateInfo.forceUpdate, UpdateInfo.url));
        }
    }

    /**
     * Created without an explicit Looper, so it binds to the thread that builds the activity, the
     * main thread. Background tasks get this handler so that their results reach the views on that
     * thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    String res = (String) msg.obj;
                    // Message 1 carries a string that is passed to a CaptchaTask on the shared
                    // pool.
                    sendLoginRequest(res);
                    break;
                case 2:
                    onNoop();
                    break;

                // Message 3 comes from the history adapter, which holds this handler, after an
                // entry is removed. If that entry is the account now typed, both fields are
                // cleared. `historyAdapter` and `historyPopup` are created together in
                // showHistoryPopup, so a non-null adapter means the popup can be dismissed.
                case 3: // delete user
                    if (msg.obj != null && ((AccountInfo2)msg.obj).account.equals(usernameField.getText().toString())) {
                        usernameField.setText("");
                        passwordField.setText("");
                    }
                    if (historyAdapter != null && historyAdapter.getCount() == 0) {
                        historyPopup.dismiss();
                        findViewById(R.id.linear_button).setVisibility(View.GONE);
                    }
                    break;

                // Messages 7, 13 and 10 open registration with third-party types 1, 2 and 3. Type
                // 2 passes a uid and a null openId; the others pass an openId and a null uid. The
                // loading dialog is then closed.
                case 7: {
                    String accessToken = msg.getData().getString("accessToken");
                    String openId = msg.getData().getString("openId");
                    String appId = msg.getData().getString("appId");
                    startThirdPartyRegister(appId, accessToken, openId, null, 1);
                    handler.sendEmptyMessage(10002);
                }
                break;

                case 13: {
                    String accessToken = msg.getData().getString("accessToken");
                    String uid = msg.getData().getString("uid");
                    String appId = msg.getData().getString("appId");
                    startThirdPartyRegister(appId, accessToken, null, uid, 2);
                    handler.sendEmptyMessage(10002);
                }
                break;

                case 10: {
                    String accessToken = msg.getData().getString("accessToken");
                    String openId = msg.getData().getString("openId");
                    String appId = msg.getData().getString("appId");
                    startThirdPartyRegister(appId, accessToken, openId, null, 3);
                    handler.sendEmptyMessage(10002);
                }
                break;

                // 第三方登录出错的情况，
                case 9:
                case 12:
                case 15:
                    // The task's error text is shown if present; otherwise the generic failure
                    // string is used. The loading dialog is closed either way.
                    String errorMsg = (String) msg.obj;
                    if (!TextUtils.isEmpty(errorMsg)) {
                        ToastAlone.showToast(getApplicationContext(), errorMsg);
                    } else {
                        ToastAlone.showToast(getApplicationContext(), getString(R.string.request_failed));
                    }
                    handler.sendEmptyMessage(10002);
                    break;

                // 第三方登录成功的情况
                case 8:
                case 14:
                case 11: {
                    // Success messages carry the session values in their Bundle;
                    // completeThirdPartyLogin stores them and finishes the login.
                    String xsid = msg.getData().getString("xsid");
                    String jid = msg.getData().getString("jid");
                    String dsid = msg.getData().getString("dsid");
                    String secret = msg.getData().getString("secret");
                    // The login tasks put the xsid's lifetime under "expires"; it is passed on as the
                    // session timeout.
                    int timeout = msg.getData().getInt("expires");
                    completeThirdPartyLogin(xsid, jid, dsid, secret, timeout);
                }
                break;
                // 打开loading
                case 10001:
                    // The dialog is built once and reused for every later request.
                    if (loadingDialog == null) {
                        loadingDialog = DialogHelper.createLoadingDialog(IMESignInWindowController.this, getString(R.string.loading));
                    }
                    loadingDialog.show();
                    // Schedules message 30000 thirty seconds out, so the dialog closes even if no
                    // task ever sends 10002.
                    handler.sendEmptyMessageDelayed(30000, 30000L);
                    break;
                // 关闭loading
                case 10002:
                    // Cancels the pending timeout, so a stale 30000 cannot close a dialog opened
                    // by a later request.
                    handler.removeMessages(30000);
                    // Dialogs are not dismissed once the activity is finishing.
                    if (loadingDialog != null && !isFinishing()) {
                        loadingDialog.dismiss();
                    }
                    break;
                case 30000:
                    if (loadingDialog != null && !isFinishing()) {
                        loadingDialog.dismiss();
                    }
                    break;
            }
        }
    };

    private void onNoop() {
    }

    private void sendLoginRequest(String response) {
        ApplicationC.threadPool.execute(new CaptchaTask(handler, response));
    }

    /**
     * Returns true only when the username and password are both non-empty and, while the captcha
     * is visible, a captcha has been entered. Otherwise it shows a toast and returns false.
     * Because of the trim, a captcha of only spaces counts as empty.
     */
    private boolean checkCredentials(String username, String password) {
        boolean hasChecked = false;

        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            ToastAlone.showToast(context, "请输入用户名和密码");
        } else if (captchaView.isCaptchaVisible()
                && TextUtils.isEmpty(captchaView.getCaptcha().trim())) {
            ToastAlone.showToast(context, "请输入验证码");
        } else {
            hasChecked = true;
        }
        return hasChecked;
    }

    /**
     * Runs on a new thread rather than the shared pool, because login() blocks until the server
     * answers.
     */
    private void loginWithCredentials(final String username, final String password, final String captchaKey, final String captcha) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String deviceId = DeviceInfo.readDeviceId(IMESignInWindowController.this);//获取设备ID
                final String deviceName = ViewUtils.getDeviceType(context);//获取设备类型
                final String model = Build.MODEL;//手机型号
                // The device ID and package name are joined with no separator. For example, ID
                // "abc", package "p.q", model "M1" and type "phone" give "abcp.q-*-M1-*-phone".
                String deviceInfo = String.format("%s%s" + "-*-" + "%s" + "-*-" + "%s", deviceId, getPackageName(), model, deviceName);
                UserProfile userProfile = ClientSession.rootNode.loginManager.login(username, password, captchaKey, captcha, deviceInfo);
                // An enabled profile means success: the result is stored, the login manager is
                // told, the organisation tree loads from its root "-1", and then onLoginSuccess
                // runs, still on this thread.
                if (userProfile.isEnabled()) {
                    saveLoginResult(userProfile);
                    ClientSession.rootNode.loginManager.onLoginSucceeded();
                    ClientSession.rootNode.groupManager.loadOrgList("-1");
                    onLoginSuccess(ClientSession.rootNode.currentUser);
                } else {
                    showLoginError(userProfile);
                }

                // Closes the loading dialog on both paths; on success onLoginSuccess has already
                // sent 10002 once.
                handler.sendEmptyMessage(10002);
            }
        }).start();
    }

    private void showLoginError(final UserProfile userProfile) {
        // Posted to the handler because it touches the captcha view and shows toasts, which must
        // happen on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The text to show is read from getEmail; whether a captcha is needed is decided
                // from getMobile and getStatus.
                String message = userProfile.getEmail();
                // the captcha view handles errors that need a captcha
                if(captchaView.showCaptchaIfNeeded(userProfile.getMobile(),  userProfile.getStatus())) {
                    return;
                }
                
                EventTracker.track("login", "failed", true);
                if (!TextUtils.isEmpty(message)) {
                    ToastAlone.showToast(context, message);
                }

            }
        });
    }

    /**
     * Runs on the login thread. It writes the same profile values to two places: the RPC history,
     * which onResume and the popup read for prefill, and AccountPrefs. Note that getSessionId
     * fills the password slot that prefill later puts into the password field.
     */
    private void saveLoginResult(UserProfile userProfile) {
        HistoryRpcUserStore store = HistoryRpcUserStore.peekInstance();
        AccountInfo2 accountInfo = new AccountInfo2();
        accountInfo.account = userProfile.getUserId();
        accountInfo.password = userProfile.getSessionId();
        accountInfo.jid = userProfile.getSignature();
        store.addUser(accountInfo);
        AccountPrefs prefs = AccountPrefs.getInstance();
        prefs.updateIndex(context, userProfile.getUserId(), userProfile.getSessionId());
        prefs.setLastLoginJid(userProfile.getSignature());
        prefs.setLastLoginDsid(userProfile.getNickname());
        prefs.setLastLoginSecret(userProfile.getJid());
    }

    private void attemptLogin() {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        // The captcha and its key are read even when the captcha view is hidden; validation
        // ignores them in that case.
        String captcha = captchaView.getCaptcha();
        String captchaKey = captchaView.getCaptchaKey();
        if (checkCredentials(username, password)) {

            // The loading dialog opens before the worker starts; the worker's final 10002 closes
            // it.
            handler.sendEmptyMessage(10001);

            UserSession2 userSession = ClientSession.rootNode.currentUser;
            userSession.userBuilder.setUsername(username);
            userSession.displayName = password;
            AccountPrefs.getInstance().setBindDialog(false);

            loginWithCredentials(username, password, captchaKey, captcha);
        }
    }

    /**
     * 第三方登录完成
     */
    private void completeThirdPartyLogin(String xsid, String jid, String dsid, String secret, final int timeout) {

        // The prefs are written on the main thread before the session is saved, so they hold the
        // new values even if saveSession fails.
        AccountPrefs.getInstance().setLastLoginXsid(xsid);
        AccountPrefs.getInstance().setLastLoginJid(jid);
        AccountPrefs.getInstance().setLastLoginDsid(dsid);
        AccountPrefs.getInstance().setLastLoginSecret(secret);
        ApplicationC.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // A null or empty jid means the session was not saved; that path only closes the
                // loading dialog, with no message to the user.
                String resultJid = ClientSession.rootNode.loginManager.saveSession(jid, xsid, timeout);

                if (!TextUtils.isEmpty(resultJid)) {
                    ClientSession.rootNode.loginManager.onLoginSucceeded();
                    // After a successful third-party login the organisation tree loads from its root "-1".
                    ClientSession.rootNode.groupManager.loadOrgList("-1");
                    UserSession2 userSession = ClientSession.rootNode.currentUser;
                    onLoginSuccess(userSession);
                } else {
                    handler.sendEmptyMessage(10002);
                }
            }
        });
    }

    /**
     * Both callers run this on a worker thread, so it only sends messages, starts an activity and
     * finishes. Clearing the legacy history makes later prefills come from the RPC store.
     */
    private void onLoginSuccess(UserSession2 userSession) {

        HistoryUserStore store = new HistoryUserStore(getApplicationContext());
        store.clearUsers();
        handler.sendEmptyMessage(10002);
        ClientSession.rootNode.currentUser = userSession;
        if (ApplicationC.isLinyiChannel) {
            showLoginMessage(userSession.getStoredXsid());
        }

        // The screen moves to the main window unless a forced update is pending. forceUpdate false
        // leads to the main window. forceUpdate true with hasUpdate false also leads there. Both
        // true keeps the sign-in screen open behind the update dialog.
        if (UpdateInfo.forceUpdate) {
            if (!UpdateInfo.hasUpdate) {
                Intent intent = new Intent(context, IMEMainWindowControllerFlavor.class);
                context.startActivity(intent);
                finish();
            }
        } else {
            Intent intent = new Intent(context, IMEMainWindowControllerFlavor.class);
            context.startActivity(intent);
            finish();
        }
    }

    public abstract void initDebugTools();

    public abstract void showLoginMessage(String xsid);

    /**
     * `thridtypess` is 1, 2 or 3 as sent by the handler; for type 2 `openId` is null and `uid` is
     * set, and for the others the reverse.
     */
    public abstract void startThirdPartyRegister(String thirdPartyAppId, String token, String openId, String uid, int thridtypess);

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_register:
                openRegister();
                break;
            case R.id.login_but:
                attemptLogin();
                break;
            case R.id.iv_weixin:
                // 微信登录
                if (!WeChatAuthHelper.getInstance(this).isWeChatReady()) {
                    Toast.makeText(this, "你还没有安装微信哦！", Toast.LENGTH_SHORT).show();
                    return;
                }
                handler.sendEmptyMessage(10001);
                WeChatAuthHelper.WeixinAuthListener listener = new WeChatAuthHelper.WeixinAuthListener() {
                    @Override
                    public void onResult(boolean ok, String code, final String accessToken, final String openId) {
                        if (ok) {
                            // On success the tokens go to a pool task, which reports back through
                            // the handler; on failure the dialog opened above is closed.
                            ApplicationC.threadPool.execute(new CaptchaTask.WeChatLoginTask(handler, accessToken, openId));
                        } else {
                            handler.sendEmptyMessage(10002);
                        }
                    }
                };
                WeChatAuthHelper.getInstance(this).login(listener);
                break;
            case R.id.iv_QQ:
                // QQ登录
                handler.sendEmptyMessage(10001);
                QqShareHelper.LoginCallback qqLoginListener = new QqShareHelper.LoginCallback() {
                    @Override
                    public void onResult(boolean ok, String jid, final String accessToken, final String openId) {
                        if (ok) {
                            ApplicationC.threadPool.execute(new QqLoginTask(handler, accessToken, openId));
                        } else {
                            handler.sendEmptyMessage(10002);
                        }
                    }
                };
                QqShareHelper.getInstance().login(this, qqLoginListener);
                break;
            case R.id.iv_weibo:
                handler.sendEmptyMessage(10001);
                WeiboShareHelper.ShareCallback weiboListener = new WeiboShareHelper.ShareCallback() {
                    @Override
                    public void onResult(boolean ok, String jid, final String accessToken, final String openId) {
                        if (ok) {
                            ApplicationC.threadPool.execute(new CaptchaTask.WeiBoLoginTask(handler, accessToken, openId));
                        } else {
                            handler.sendEmptyMessage(10002);
                        }
                    }
                };
                WeiboShareHelper.getInstance().login(this, weiboListener);
                break;
            case R.id.login_forgot_pwd_but:
                // The trimmed username text is passed on as the mobile; the subclass decides what
                // to do with it.
                String mobile = usernameField.getText().toString().trim();
                openForgotPassword(mobile);
                break;
            case R.id.linear_button:
                toggleHistoryPopup();
                break;
        }
    }

    private void toggleHistoryPopup() {
        // A second tap on the button closes an open popup and restores the arrow icon.
        if (historyPopup != null && historyPopup.isShowing()) {
            historyPopup.dismiss();
            historyUserImage.setImageResource(R.drawable.more_pressed);
        } else {
            int delay = 0;
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            // The call returns true only if the keyboard was actually showing. In that case the
            // popup waits 350 ms for it to close, so it is anchored against the settled layout.
            boolean success = manager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

            // wait for the keyboard to close before showing the popup
            if (success) {
                delay = 350;
            }

            manager.showSoftInput(usernameField, InputMethodManager.SHOW_FORCED);
            manager.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showHistoryPopup(usernameField);
                }
            }, delay);
        }
    }

    private void showHistoryPopup(View v) {
        // The popup, its list and its adapter are built on first use and reused afterwards. The
        // popup's width is taken from the password field at that moment.
        if (null == historyPopup) {
            LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = mLayoutInflater.inflate(R.layout.popwindow_historyuser, null);
            ListView listView = (ListView) view.findViewById(R.id.lv_popup_list);
            listView.setVerticalScrollBarEnabled(true);
            historyPopup = new PopupWindow(view, passwordField.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            historyPopup.setFocusable(true);
            // The adapter gets the handler so that deleting an entry sends message 3.
            historyAdapter = new HistoryUserAdapter(this, handler);
            HistoryRpcUserStore store = HistoryRpcUserStore.getInstance(getApplicationContext());
            historyAdapter.setUsers(store.getUsers());
            listView.setAdapter(historyAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
                    try {
                        // Fills both fields from the chosen entry and closes the popup. A failure
                        // here, such as an item that is not an AccountInfo2, is only printed.
                        AccountInfo2 ae = (AccountInfo2) arg0.getItemAtPosition(arg2);
                        usernameField.setText(ae.account);
                        usernameField.setSelection(usernameField.getText().toString().length());
                        passwordField.setText(ae.password);
                        historyPopup.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            listView.measure(0, 0);
            historyPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_dialog));
            historyPopup.setOutsideTouchable(true);
        }

        // Set on every call, so the arrow icon resets however the popup closes: an outside touch,
        // an item pick or the button.
        historyPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                historyUserImage.setImageResource(R.drawable.more_pressed);
            }
        });
        if (historyAdapter != null) {

            // The user list is reloaded before each showing, so deletions and new logins appear.
            // The popup opens only if the list is non-empty, 5 pixels below the anchor.
            HistoryRpcUserStore store = HistoryRpcUserStore.getInstance(getApplicationContext());
            historyAdapter.setUsers(store.getUsers());
            if (historyAdapter.getCount() > 0) {

                historyPopup.showAsDropDown(v, 0, 5);
                historyUserImage.setImageResource(R.drawable.more2_pressed);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for these two request codes are forwarded to the QQ and Weibo helpers
        // respectively; all other codes are ignored here.
        if (requestCode == 11101) {
            QqShareHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 32973) {
            WeiboShareHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void showUpdateIfNeeded(AppUpdateInfo info) {
        // The dialog appears only when an update exists, it is forced, and no dialog has been
        // shown yet by this instance.
        if (info.hasUpdate && info.forceUpdate && !versionChecked) {
            if (info.forceUpdate) { // 强制更新,立即提示
                showUpdateDialog(info.detail, info.forceUpdate, info.url);
                versionChecked = true;
            } else {
                String date = PreferencesManager.getInstance().getString("lastUpdateDate", "");
                Calendar calendar = Calendar.getInstance();
                String now = calendar.get(Calendar.YEAR) + "" + calendar.get(Calendar.MONTH) + calendar.get(Calendar.DAY_OF_MONTH);
                if (!date.equals(now)) {
                    PreferencesManager.getInstance().putString("lastUpdateDate", now);
                    showUpdateDialog(info.detail, info.forceUpdate, info.url);
                    versionChecked = true;
                }
            }
        }
    }

    public void showUpdateDialog(final String content, final Boolean forceUpdate, final String downloadUrl) {
        // The dialog is built once. Later calls show that first dialog again, with its original
        // text, force flag and URL.
        if (versionDialog == null && !isFinishing()) {
            versionDialog = new Dialog(this, R.style.loadingDialog);
            versionDialog.setContentView(R.layout.dialog_version);
            // A forced update cannot be cancelled by back or an outside touch, and its cancel
            // button and divider are hidden, so confirm is the only way out.
            versionDialog.setCancelable(!forceUpdate);
            versionDialog.setCanceledOnTouchOutside(forceUpdate ? false : true);

            View diveder = versionDialog.findViewById(R.id.viewSerpateCenter);
            TextView stop = (TextView) versionDialog.findViewById(R.id.tvCancel);
            TextView confirm = (TextView) versionDialog.findViewById(R.id.tvOk);
            TextView tvDetail = (TextView) versionDialog.findViewById(R.id.tvDetail);
            TextView tvTitle = (TextView) versionDialog.findViewById(R.id.tvTitle);
            if (forceUpdate) {
                stop.setVisibility(View.GONE);
                diveder.setVisibility(View.GONE);
            }
            tvTitle.setText("更新提示");
            tvDetail.setText("" + content);
            stop.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (versionDialog != null) {
                        versionDialog.dismiss();
                    }
                }
            });

            confirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (versionDialog != null) {
                        // Confirm starts the APK download with the same URL and force flag, then
                        // closes this dialog.
                        new ApkDownloader(IMESignInWindowController.this, downloadUrl, forceUpdate).show();
                        versionDialog.dismiss();
                    }
                }
            });
        }
        versionDialog.show();
    }

    public abstract void openRegister();

    public abstract void openForgotPassword(String mobile);
}
