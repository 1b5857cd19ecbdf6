/*
 * Bridges JavaScript in an embedded WebView to native app features. The page calls the annotated
 * methods to close the screen, report a login or registration, pick images, show an input dialog,
 * open a chat, read app data or start a payment. Work that touches the WebView or starts
 * activities is posted to the shared handler as numbered messages, and results go back into the
 * page by loading javascript: URLs. The send method is a small JSON dispatcher that returns its
 * answer as a string. Login handling fetches a user profile over HTTP, then writes the session
 * into the client session root, several account stores and app-wide globals.
 */
package com.dalsalix.messenger.web;
import unnamed.PictureSourceDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.AppGlobals;
import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.ui.account.AccountPrefs;
import com.dalsalix.messenger.ui.account.HistoryRpcUserStore;
import com.dalsalix.messenger.ui.account.HistoryUserStore;
import com.dalsalix.messenger.ui.conversation.IMEConversationDetailController;
import com.dalsalix.messenger.ui.conversation.IMEConversationMUDetailController;
import com.dalsalix.messenger.utils.Constants;
import com.dalsalix.messenger.utils.PackageUtils;
import com.dalsalix.messenger.utils.PreferencesManager;
import com.dalsalix.messenger.utils.ToastAlone;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountInfo2;
import unnamed.AnalyticsFacade;
import unnamed.DeviceInfo;
import unnamed.EventTracker;
import unnamed.HttpUtils;
import unnamed.InitUserStateTask;
import unnamed.PayHelper;
import unnamed.ProviderHolder;
import unnamed.ResultCallback;
import unnamed.StringUtil;
import unnamed.UserProfile;
import unnamed.ViewUtils;
import unnamed.ClientSession;

public class WebJsBridge {

    /**
     * Screen hosting the page. It is finished by the return paths and serves as the context for
     * dialogs, pickers and launched activities.
     */
    private Activity activity;
    /**
     * Application context, used where a long-lived context is enough: toasts, version lookup and
     * the preferences index.
     */
    private Context context;
    private WebView webView;

    /**
     * Opaque value supplied by the host screen and echoed back to the page under the "function"
     * key of getData.
     */
    public String function = "";

    public WebJsBridge(Activity activity, WebView webView, String function) {
        this.activity = activity;
        this.context=activity.getApplicationContext();
        this.webView = webView;
        this.function=function;
    }

    /**
     * Created without an explicit Looper, so it runs messages on the thread that built the bridge.
     * Codes: 0 passes a picked image string to the page's addImg, 111 loads a ready-made URL, 112
     * opens a chat, and 114 loads the payment list page.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    String imgStr = (String) msg.obj;
                    webView.loadUrl("javascript:addImg('"+imgStr+"')");
                    break;

                case 111:
                    webView.loadUrl(msg.obj + "");
                    break;

                case 112:
                    String jid = msg.obj + "";
                    Intent intent = new Intent();
                    // Group chat ids carry the "#muc" marker before the chat domain and open the
                    // multi-user detail screen; any other id opens the one-to-one screen.
                    if (jid.contains("#muc@chatapp.example")) {
                        intent.setClass(activity, IMEConversationMUDetailController.class);
                    } else {
                        intent.setClass(activity, IMEConversationDetailController.class);
                    }
                    intent.putExtra("toJid", jid);
                    activity.startActivity(intent);
                    break;

                case 114:
                    webView.loadUrl("https://pay.messenger.example/edu-charge-h5/index.html?entry=payList&status=0&isNav=0&area=linyi");
                    break;

                default:
                    break;
            }
        }
    };


    //---------------------------与h5交互--------------------------------//

    //返回到IME
    @JavascriptInterface
    public void webReturn() {
        // Any exception from finishing is swallowed, so the JavaScript caller never sees a
        // failure.
        try {

            if (activity != null) {
                activity.finish();
            }
        } catch (Exception e){

        }
    }


    @JavascriptInterface
    public void webBindSuccess() {
        // Finishes the screen first, then shows the bind-success toast using the finishing
        // activity.
        activity.finish();
        ToastAlone.showToast(activity, "手机绑定成功");
    }


    @JavascriptInterface
    public void webLoginSuccess(String xsid, String loginName, String usernameStr, String channel) {
        // Login supplies no password; handleLogin then stores an empty one.
        handleLogin(xsid,loginName,usernameStr,null,channel);
    }


    @JavascriptInterface
    public void webRegistSuccess(String xsid, String loginName, String usernameStr, String password, String channel) {
        handleLogin(xsid,loginName,usernameStr,password,channel);
    }


    /**
     * Shared by login and registration. Example: loginName "alice" gets the chat domain suffix
     * appended, while a name already containing the suffix is kept as is. Returns silently when
     * the xsid, the derived jid or the username is empty.
     */
    private void handleLogin(String xsid, String loginName, String usernameStr, String password, String channel) {


        String jid = null;
        if (!TextUtils.isEmpty(loginName)){
            jid=loginName;
            if (!jid.contains("@chatapp.example")) {
                jid = loginName + "@chatapp.example";
            }
        }

        if (TextUtils.isEmpty(xsid) || TextUtils.isEmpty(jid) || TextUtils.isEmpty(usernameStr)){
            return;
        }

        // A null password becomes empty, so the stores below never receive null.
        if (TextUtils.isEmpty(password)){
            password="";
        }

        // Blocking HTTP request made on the calling thread; its parsed profile decides success
        // together with saveSession.
        UserProfile profile = requestLoginInfo(xsid);
        // Success needs both a non-empty result from saveSession and a profile with the required
        // fields. Otherwise a failure event is logged and a toast is shown.
        if (!StringUtil.isEmpty(ClientSession.rootNode.loginManager.saveSession(jid, xsid, profile.getAccountType()))
                && profile.hasRequiredInfo()) {
            ClientSession.rootNode.currentUser.userBuilder.setUsername(usernameStr);
            ClientSession.rootNode.currentUser.token=password;

            HistoryRpcUserStore historyRpcUserStore = HistoryRpcUserStore.peekInstance();
            AccountInfo2 accountInfo = new AccountInfo2();
            accountInfo.account = usernameStr;
            accountInfo.password = password;
            accountInfo.jid = jid;
            historyRpcUserStore.addUser(accountInfo);
            //清除所有老的历史登录用户信息
            final HistoryUserStore historyUserStore = new HistoryUserStore(
                    activity.getApplicationContext());
            // The older history store is wiped after the account is added to the RPC-based history
            // store, so only the new store keeps a record.
            historyUserStore.clearUsers();

            AccountPrefs accountPrefs = AccountPrefs.getInstance();
            // Remembers the credentials and last-login values so a later launch can restore this
            // session.
            accountPrefs.updateIndex(context,usernameStr, password);
            accountPrefs.setLastLoginJid(jid);
            accountPrefs.setLastLoginXsid(xsid);
            accountPrefs.setLastLoginSecret(profile.getJid());
            accountPrefs.setLastLoginDsid(profile.getNickname());

            // The channel is kept in two globals that are read elsewhere in the app.
            ApplicationC.bluewareChannel=channel;
            AppGlobals.channel = channel;

            // Runs after all the store writes, so anything reacting to login sees the saved
            // account. Loading the org list with "-1" and the user-state task on the shared
            // executor then start background work.
            ClientSession.rootNode.loginManager.onLoginSucceeded();
            ClientSession.rootNode.groupManager.loadOrgList("-1");
            ApplicationC.executor.execute(new InitUserStateTask());
            AnalyticsFacade.getInstance().onResume(activity);
        } else{
            EventTracker.onEvent("login","failed", true);
            ToastAlone.showToast(activity, "获取rpc Token错误");
        }
    }

    @JavascriptInterface
    public void webNeedSelectImage(String type) {

        // Parsed before the dialog appears, so a non-numeric type throws NumberFormatException
        // back to the JavaScript call. Only the second picker source uses this value, as its
        // limit.
        final int t=Integer.parseInt(type);
        PictureSourceDialog picSendDialog = new PictureSourceDialog(activity, R.style.DownToUpSlideDialog);
        picSendDialog.setListener(new PictureSourceDialog.PictureSourceListener() {
            @Override
            public void onSourceChosen(int position) {
                // Position 0 starts the plain picker and position 1 the limited picker. Both
                // callbacks forward the result string as message 0, whatever isSuccess says.
                switch (position) {
                    case 0:
                        ResultCallback callback=new ResultCallback() {
                            @Override
                            public void onResult(boolean isSuccess, String result) {
                                Message msg=new Message();
                                msg.what=0;
                                msg.obj=result;
                                handler.sendMessage(msg);
                            }
                        };
                        ProviderHolder.getInstance().getProvider().startPicker(activity, callback);
                        break;

                    case 1:
                        ResultCallback callback2=new ResultCallback() {
                            @Override
                            public void onResult(boolean isSuccess, String result) {
                                Message msg=new Message();
                                msg.what=0;
                                msg.obj=result;
                                handler.sendMessage(msg);
                            }
                        };
                        ProviderHolder.getInstance().getProvider().startPickerWithLimit(activity, t, callback2);
                        break;
                    default:
                        break;
                }
            }
        });
        picSendDialog.show();
    }


    @JavascriptInterface
    public void showSingleLineInputDialog(String titleStr, String hintStr, final String action) {

        final Dialog dialog = new Dialog(activity, R.style.loadingDialog);
        dialog.setContentView(R.layout.dialog_input_wb);
        // Neither Back nor an outside tap closes the dialog, so only Cancel or OK with non-empty
        // input dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView inputTitle = (TextView) dialog.findViewById(R.id.inputTitle);
        TextView inputSubTitle = (TextView) dialog.findViewById(R.id.inputSubTitle);
        final EditText inputEditText = (EditText) dialog.findViewById(R.id.inputEditText);
        TextView inputCancel = (TextView) dialog.findViewById(R.id.inputCancel);
        TextView inputOk = (TextView) dialog.findViewById(R.id.inputOk);

        inputTitle.setText(titleStr);
        inputSubTitle.setText(hintStr);

        inputCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        inputOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String inputStr = inputEditText.getText().toString();
                // Empty input keeps the dialog open and shows a toast.
                if (TextUtils.isEmpty(inputStr)) {
                    ToastAlone.showToast(context, "输入不能为空!");
                    return;
                }
                // quote the input as a JS string literal so it cannot break out of the call
                String jsStr = "javascript:" + action + "(" + JSONObject.quote(inputStr) + ")";

                // Sent as message 111, so the script runs through the same loadUrl path as other
                // handler-driven loads.
                handler.obtainMessage(111, jsStr).sendToTarget();

                dialog.dismiss();
            }
        });

        dialog.show();
    }


    @JavascriptInterface
    public void startConversation(String jid) {

        // Empty ids are ignored; any other id opens the chat through message 112.
        if (!TextUtils.isEmpty(jid)) {
            handler.obtainMessage(112, jid).sendToTarget();
        }
    }


    /**
     * Expects JSON such as {"method":"getData","data":"jid,version"}. Returns the built JSON
     * string for getData. Returns an empty string for route, setData, unknown methods or missing
     * data, and null when any JSON parse fails.
     */
    @JavascriptInterface
    public String send(String paramsString) {
        String backParams = "";
        try {
            JSONObject json = new JSONObject(paramsString);

            String method = json.optString("method");
            switch (method) {
                case "getData":
                    if (json.has("data")) {
                        String data = json.optString("data");
                        backParams=buildParams(data).toString();
                    }
                    break;

                case "route":
                    if (json.has("data")) {
                        String data = json.optString("data");
                        handleRoute(data);
                    }
                    break;

                case "setData":
                    if (json.has("data")) {
                        // For setData the data field is itself a JSON string and is parsed a
                        // second time. If childCount is not an integer, getInt throws and send
                        // returns null.
                        JSONObject data = new JSONObject(json.optString("data"));
                        if (data.has("childCount")) {
                            int childCount=data.getInt("childCount");
                            saveChildrenCount(childCount);
                        }
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            backParams = null;
        }


        return backParams;
    }


    /**
     * Splits data on commas and adds one entry per recognised key; unknown keys are skipped and a
     * repeated key overwrites the same entry. Example: "jid,version" yields an object with exactly
     * those two keys.
     */
    public JSONObject buildParams(String data) throws JSONException {
        JSONObject backJson = new JSONObject();
         String []keys=data.split(",");
        for (String key:keys){
            switch (key){
                case "jid":
                    String jid=ClientSession.rootNode.currentUser.userBuilder.getJid();
                    // Appending an empty string turns a null jid into the text "null" instead of
                    // leaving the key out.
                    backJson.put("jid",jid+"");
                    break;
                case "xsid":
                    String xsid=ClientSession.rootNode.currentUser.getStoredXsid();
                    backJson.put("xsid",xsid+"");
                    break;
                case "function":
                    backJson.put("function",function);
                    break;

                // These three flags are reported as true whatever is installed on the device.
                case "isWechatExist":
                    backJson.put("isWechatExist",true);
                    break;
                case "canWeChatpay":
                    backJson.put("canWeChatpay",true);
                    break;
                case "canAlipay":
                    backJson.put("canAlipay",true);
                    break;
                case "version":
                    String versionName = PackageUtils.getVersionName(context);
                    backJson.put("version",versionName);
                    break;

                case "clientPackageName":
                    String packageName=context.getPackageName();
                    backJson.put("clientPackageName",packageName);
                    break;
            }
        }

        return backJson;
    }


    public void handleRoute(String data) {
        try {
            // "return" closes the screen. The payment routes strip their prefix and pass the rest
            // on as parameters.
            if (data.equals("return")) {

                if (activity != null) {
                    activity.finish();
                }

            } else if (data.startsWith("aliPay?paramsJson=")) {
                // 18 is the length of the "aliPay?paramsJson=" prefix, so only the parameter text
                // remains.
                String params=data.substring(18);
                // The Alipay call runs on a new thread. A pay_success result leads to message 114,
                // which loads the payment list page.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = PayHelper.payWithAlipay(activity, params);
                        Log.e("test","支付宝支付结果  "+result);
                        if (result.equals("pay_success")) {
                            handler.obtainMessage(114).sendToTarget();
                        } else if (result.equals("PAY_FAIL")) {
                            handler.obtainMessage(115).sendToTarget();
                        } else if (result.equals("pay_cancel")) {
                            handler.obtainMessage(116).sendToTarget();
                        }
                    }
                }).start();
            } else if (data.startsWith("wechatPay?paramsJson=")) {
                // 21 is the length of "wechatPay?paramsJson=". The WeChat call runs on the calling
                // thread, and no result is handled here.
                String params=data.substring(21);
                PayHelper.payWithWechatJson(activity, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Keeps the child count in memory and saves it with the current jid, so a later read can tell
     * which account the count belongs to.
     */
    public void saveChildrenCount(int childCount) {
        ApplicationC.launchState = childCount;

        String userAccount= ClientSession.rootNode.currentUser.userBuilder.getJid();


        PreferencesManager.getInstance().putString(
                "last_user_account",
                userAccount);
        PreferencesManager.getInstance().putInt(
                "last_children_num",
                childCount);
    }

    /**
     * Posts the xsid with clientId "Android" to the login URL and parses the reply with the login
     * manager.
     */
    private UserProfile requestLoginInfo(String strXsid) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("xsid", strXsid);
        param.put("clientId", "Android");

        String strDeviceId = DeviceInfo.readDeviceId(ApplicationC
                .instance);
        // X-UA header value: device id and package name joined with no separator, then the model
        // and the device type, each preceded by "-*-".
        String strUA = String.format("%s%s-*-%s-*-%s", strDeviceId,
                ApplicationC.instance.getPackageName(),
                Build.MODEL, ViewUtils.getDeviceType(ApplicationC.instance));
        String xml = HttpUtils.postFormWithField(Constants.LOGINXSIDURL, "X-UA",
                strUA, param);
        return ClientSession.rootNode.loginManager.parseLoginResponse(xml, null, null);
    }

}
