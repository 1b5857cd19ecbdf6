package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalsalix.base.view.QRCodeCaptureActivity2;
import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.IMEMainWindowControllerFlavor;
import com.dalsalix.messenger.ui.WelcomeAct;
import com.dalsalix.messenger.ui.personal.PersonalQRcodeAct;
import com.dalsalix.messenger.ui.personal.VCardEditorAct;
import com.dalsalix.messenger.web.WebViewActivity;

/**
 * The app's actions for the buttons that end in an AnalyticsFacade call: the scanner, the own QR
 * card and card, the main window, a restart from the launcher, a url in the web screen, the WeChat
 * and QQ shares, and the Settings switches for private and group message notifications.
 */
public class AppActionsDelegate implements AnalyticsDelegate {

    public AppActionsDelegate() {
        // Loaded here, so isEnabled and isDebugEnabled read the stored switches.
        AppUpdateChecker.loadNotifySettings();
    }

    /** Leaving a screen opened from a notification: the main window. */
    @Override
    public void init(Context context) {
        // This and the other plain starts add no FLAG_ACTIVITY_NEW_TASK, so the context passed in
        // is expected to be an activity.
        context.startActivity(new Intent(context, IMEMainWindowControllerFlavor.class));
    }

    /** The launcher in a fresh task, which routes by the session; the old task closes. */
    @Override
    public void onResume(Context context) {
        // CLEAR_TASK only takes effect together with NEW_TASK.
        context.startActivity(new Intent(context, WelcomeAct.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** The signed-in user's own row: the own card. */
    @Override
    public void onPause(Context context) {
        context.startActivity(new Intent(context, VCardEditorAct.class));
    }

    /** A null label opens the url in the web screen; a link that opened itself passes "". */
    @Override
    public void logEventWithLabel(Context context, String category, String action, String label) {
        // The url arrives in category. A non-null label does nothing.
        if (label == null) {
            // The application context with NEW_TASK is used, so the context passed in may be of
            // any kind.
            ApplicationC.appContext.startActivity(new Intent(ApplicationC.appContext, WebViewActivity.class)
                    .putExtra("link_url", category)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** 扫一扫: the QR scanner. */
    @Override
    public void onStart(Context context) {
        context.startActivity(new Intent(context, QRCodeCaptureActivity2.class));
    }

    /** 我的账号: the own QR card. */
    @Override
    public void onStop(Context context) {
        context.startActivity(new Intent(context, PersonalQRcodeAct.class));
    }

    /** Notifications of private messages. */
    @Override
    public boolean isEnabled() {
        return NotifySettings.getPersonNotify();
    }

    /** Notifications of group messages. */
    @Override
    public boolean isDebugEnabled() {
        return NotifySettings.getGroupNotify();
    }

    /** Shares the page to WeChat, scene 0 its friends, 1 Moments. */
    @Override
    public void logCustomEvent(Context context, int screenId, String format, String category, String action, String label) {
        ShareDialog.shareToWeChat(context, screenId, format, category, action, label);
    }

    /** Shares the page to QQ. */
    @Override
    public void logActivityEvent(Activity activity, String category, String action, String label, String format, String actionArgs) {
        QqShareHelper.getInstance().shareToQQ(activity, category, action, label, format, actionArgs);
    }
}
