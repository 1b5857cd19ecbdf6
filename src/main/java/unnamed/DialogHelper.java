/*
 * Static factories for the app's dialogs: a looping loading indicator, one- and two-button message
 * boxes built through MessageDialog2.Builder, and small popup menus pinned near the top-right
 * corner. The message helpers build and show the dialog themselves and return null when the
 * activity is finishing. The loading and popup factories return an unshown dialog for the caller
 * to show. The popups share setDialogPosition for placement and leave button handling to passed-in
 * listeners, except the chat list menu, which handles its own items.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsalix.messenger.ui.group.addmember.AddGroupMemberAct;
import com.dalsalix.messenger.ui.search.MultiAddFriendAct;

/**
 * 对话框工具类
 *
 */

public class DialogHelper {

    /**
     * 加载提示框
     *
     */
    public static Dialog createLoadingDialog (Activity context, String message) {
        Dialog dialog = new Dialog(context, R.style.loadingDialog);
        dialog.setContentView(R.layout.dialog_loading);
        dialog.setCanceledOnTouchOutside(false);
        // The iv_loading image must hold an AnimationDrawable, or this cast fails. The animation
        // is started here so it is already running when the caller shows the dialog.
        ImageView iv_Loading = (ImageView) dialog.findViewById(R.id.iv_loading);
        AnimationDrawable aDrawable = (AnimationDrawable) iv_Loading.getDrawable();
        aDrawable.start();
        ((TextView) dialog.findViewById(R.id.tv_loading)).setText(message);

        return dialog;
    }

    public static void showMessageByResId(Activity context, String title, int resId) {
        // Resolves the string resource first, then shows it as a one-button message whose button
        // only dismisses.
        String message = context.getString(resId);
        showMessage(context, title, message);
    }

    public static void showMessage(Activity context, String title, String message) {
        showConfirmDialog(context, title, message, null);
    }

    public static MessageDialog2 showConfirmDialog(Activity context, String title, String message, DialogInterface.OnClickListener listener) {
        MessageDialog2 dialog = null;

        MessageDialog2.Builder builder = new MessageDialog2.Builder(context);
        // A null or empty title is never set, so MessageDialog2 hides the title view.
        if(!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // With no listener, the single button only dismisses; a supplied listener replaces that
        // default. No negative button is set, so MessageDialog2 hides the cancel button and the
        // separator.
        builder.setPositiveButton("我知道了", listener == null ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        } : listener);

        // On a finishing activity nothing is shown and null is returned, so callers must check the
        // result before using it.
        if(!context.isFinishing()) {
            dialog = builder.build();
            dialog.show();
        }
        return dialog;
    }

    public static MessageDialog2 showSimpleDialog(Activity context, String key, String value, DialogInterface.OnClickListener listener) {
        // key is passed as the message argument and value as the cancel argument of
        // showTwoButtonDialog. As a result, key becomes the title, value becomes the body, and the
        // positive button gets the default label.
        return showTwoButtonDialog(context, null, key, value, listener);
    }

    public static MessageDialog2 showTwoButtonDialog(Activity context, String ok, String message, String cancel, DialogInterface.OnClickListener listener) {
        MessageDialog2 dialog = null;

        MessageDialog2.Builder builder = new MessageDialog2.Builder(context);
        // Here the message parameter fills the title, the cancel parameter fills the body text,
        // and an empty ok falls back to the default confirm label.
        if(!TextUtils.isEmpty(message)) {
            builder.setTitle(message);
        }
        builder.setMessage(cancel);
        if (listener == null) {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }

        // The negative button only dismisses; only the positive button runs caller code.
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        if(!TextUtils.isEmpty(ok)) {
            builder.setPositiveButton(ok , listener);
        } else {
            builder.setPositiveButton("确定" , listener);
        }
        builder.setNegativeButton("取消", cancelListener);

        if(!context.isFinishing()) {
            dialog = builder.build();
            dialog.show();
        }
        return dialog;
    }
    /**
     * 设置弹出框的位置
     *
     * @param activity
     * @param dialog
     * @param marginRightDp 设置w的x方向的位移
     */
    private static void setDialogPosition(Activity activity, Dialog dialog, int marginRightDp) {
        WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
        // With gravity RIGHT|TOP, x is measured from the right edge and y from the top, both
        // converted from dp to pixels. For example, marginRightDp 9 puts the popup 9 dp in from
        // the right edge and 35 dp below the top.
        wlp.y = ViewUtils.dp2px(activity, 35.0F);
        wlp.x = ViewUtils.dp2px(activity, marginRightDp);
        wlp.gravity = Gravity.RIGHT | Gravity.TOP;
        // Hands the edited attributes back to the window so the new position takes effect.
        dialog.onWindowAttributesChanged(wlp);
    }
    /**
     * 列表页面"更多"的弹出框
     *
     * @param context
     * @return
     */
    public static Dialog createMoreActionDialog(final Activity context) {
        final Dialog dialog = new Dialog(context, R.style.BackgroundAlphaDialog);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the chosen action runs. ll_send_notice has no branch,
                // so tapping it only closes the menu.
                if (dialog != null) {
                    dialog.dismiss();
                }
                int id = v.getId();
                if (id == R.id.scan_qr_code) {
                    //扫一扫
                    AnalyticsFacade.getInstance().onStart(context);
                } else if (id == R.id.create_group_chat) {
                    //发起群聊
                    AddGroupMemberAct.startCreateGroup(context);
                } else if (id == R.id.contact_add) {
                    //加好友
                    Intent intent = new Intent(context, MultiAddFriendAct.class);
                    context.startActivity(intent);
                }
            }
        };
        dialog.setContentView(R.layout.dialog_chat_list_more_action);
        dialog.findViewById(R.id.scan_qr_code).setOnClickListener(listener);
        dialog.findViewById(R.id.create_group_chat).setOnClickListener(listener);
        dialog.findViewById(R.id.contact_add).setOnClickListener(listener);
        dialog.findViewById(R.id.ll_send_notice).setOnClickListener(listener);
        setDialogPosition(context, dialog, 9);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * 类信息详情 公告对话框
     * @param context
     * @param listener
     * @return
     */
    public static Dialog createEditNoticeDialog(Activity context, View.OnClickListener listener) {
        final Dialog dialog = new Dialog(context, R.style.BackgroundAlphaDialog);
        dialog.setContentView(R.layout.dialog_edit_notice);
        // Both items share one listener, which must tell them apart by view id. Nothing here
        // dismisses the dialog on a tap, so the listener must do that if needed.
        dialog.findViewById(R.id.tv_edit).setOnClickListener(listener);
        dialog.findViewById(R.id.tv_delete).setOnClickListener(listener);
        setDialogPosition(context, dialog, 13);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public static Dialog createProfileMoreDialog(Activity context, View.OnClickListener remarksListener, View.OnClickListener listener) {
        final Dialog dialog = new Dialog(context,R.style.BackgroundAlphaDialog);
        dialog.setContentView(R.layout.profile_more_operation);
        // Remarks and delete get separate listeners; as with the notice popup, closing the dialog
        // is left to them.
        dialog.findViewById(R.id.settings_remarks_name).setOnClickListener(remarksListener);
        dialog.findViewById(R.id.delete).setOnClickListener(listener);
        setDialogPosition(context, dialog, 13);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
