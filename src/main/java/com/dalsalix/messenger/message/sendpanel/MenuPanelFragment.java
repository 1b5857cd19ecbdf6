/*
 * Builds a bottom bar of menu actions for a conversation and pops up a submenu above an action
 * that has children. setMenuItems copies the items and lays them out as TextViews separated by
 * one-pixel dividers, numbering each item's actionType by its position from 1. That numbering lets
 * buildPopupWindow find the item's view and its x offset in the container. Leaf actions go to
 * handleMenuAction, which either posts to a URL on a worker thread and restores the tapped view
 * through the handler, opens a page, or logs the built path.
 */
package com.dalsalix.messenger.message.sendpanel;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsalix.messenger.message.MessageAction;
import com.dalsalix.messenger.ui.BaseFrag;
import com.dalsalix.messenger.utils.ToastAlone;
import com.taobao.weex.bug.WeexActivity;
import com.taobao.weex.bug.WeexPagePaths;

import java.util.ArrayList;

import unnamed.AnalyticsFacade;
import unnamed.ClientSession;
import unnamed.HttpUtils;
import unnamed.ResourceIds;
import unnamed.ViewUtils;

/**
 * 会话底部菜单栏，带弹出子菜单
 */
public class MenuPanelFragment extends BaseFrag {

    private ArrayList<MessageAction> menuItems;
    private PopupWindow popupWindow;
    private LinearLayout menuContainer;

    /**
     * Runs on the looper of the thread that created the fragment; what == 1 adds an error toast,
     * and in every case the view in obj is enabled again and turned back to white.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                ToastAlone.showToast(getActivity(), "查询未缴费订单错误");
            }
            View scoreView = (View) msg.obj;
            scoreView.setEnabled(true);
            scoreView.setBackgroundColor(Color.WHITE);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceIds.LayoutRes.menu_panel_layout, container,
                false);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        menuContainer = (LinearLayout) v.findViewById(ResourceIds.IdRes.menu_panel);

    }

    /**
     * A null list is ignored; the shallow clone copies the list but shares the MessageAction
     * objects, whose actionType populateMenuBar overwrites.
     */
    public void setMenuItems(ArrayList<MessageAction> items) {
        if (items != null) {
            menuItems = (ArrayList<MessageAction>) items.clone();
            populateMenuBar(menuItems);
        }
    }

    public void showPopupMenu(MessageAction messageAction) {
        buildPopupWindow(messageAction);
    }

    /**
     * 弹出子菜单
     *
     * @param messageAction
     */
    private void buildPopupWindow(MessageAction messageAction) {
        // Acts as a toggle: if a popup is open, this call only dismisses it and shows nothing.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        } else {
            View contentView;
            LinearLayout.LayoutParams params;
            int actionType = messageAction.actionType;
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(ResourceIds.LayoutRes.popwindow_menu, null);
            LinearLayout contentListView = (LinearLayout) contentView.findViewById(ResourceIds.IdRes.menu_popup_list);
            // Items and dividers alternate in menuContainer, so item n (actionType n) sits at
            // child index 2n - 2; for example, actionType 3 is child 4.
            View actionView = menuContainer.getChildAt(actionType * 2 - 2);
            int width = actionView.getWidth();
            // The popup is as wide as the item it belongs to.
            popupWindow = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
            for (MessageAction action : messageAction.children) {
                TextView view = (TextView) LayoutInflater
                        .from(getActivity()).inflate(
                                ResourceIds.LayoutRes.item_menu, null, false);
                view.setText(action.title);
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewUtils.dp2px(getActivity(), 50.0F));
                params.weight = 1;
                params.gravity = Gravity.CENTER;
                contentListView.addView(view, params);
                View divider = new View(getActivity());
                divider.setBackgroundColor(Color.parseColor("#DEDEDE"));
                params = new LinearLayout.LayoutParams(width, 1);
                params.gravity = Gravity.CENTER;
                contentListView.addView(divider, params);
                view.setTag(action);
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        popupWindow = null;
                        MessageAction messageAction = (MessageAction) v.getTag();
                        handleMenuAction(messageAction, v);
                    }
                });
            }
            popupWindow.setBackgroundDrawable(getActivity().getResources().getDrawable(
                    ResourceIds.DrawableRes.bg_white));
            popupWindow.setAnimationStyle(ResourceIds.StyleRes.PopupWindowAnim);
            popupWindow.setOutsideTouchable(true);
            // Measuring with UNSPECIFIED gives the list's full height before it is shown, which
            // the y position below needs.
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            contentListView.measure(spec, spec);
            int height = contentListView.getMeasuredHeight();
            int marginLeft = 0;
            // Sums the widths of the items to the left plus one pixel per divider; with items 200
            // px wide, actionType 3 gives 201 + 201 = 402.
            for (int i = 1; i <= actionType - 1; i++) {
                if (actionType == 1) {
                    marginLeft += 0;
                } else {
                    View view = menuContainer.getChildAt(i * 2 - 2);
                    marginLeft += view.getWidth() + 1;// 1为分割线
                }
            }

            // Places the popup's top so that its bottom sits 50dp above the bottom of the screen.
            popupWindow.showAtLocation(menuContainer, Gravity.NO_GRAVITY,
                    marginLeft,
                    ViewUtils.getScreenHeight(getActivity()) - height
                            - ViewUtils.dp2px(getActivity(), 50.0F));
        }
    }

    /**
     * Appends items to menuContainer on the UI thread, and does nothing while detached; the index
     * math in buildPopupWindow assumes the container was empty beforehand.
     */
    private void populateMenuBar(final ArrayList<MessageAction> items) {
        if (items == null || getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int actionTpye = 0;
                for (MessageAction menuItem : items) {
                    // A divider goes before every item except the first, which keeps items at even
                    // child indexes.
                    if (actionTpye != 0) {
                        View divider = new View(getActivity());
                        divider.setBackgroundColor(Color.parseColor("#DEDEDE"));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                        menuContainer.addView(divider, params);
                    }
                    TextView view = (TextView) LayoutInflater
                            .from(getActivity()).inflate(
                                    ResourceIds.LayoutRes.item_menu, null);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    params.weight = 1;
                    menuContainer.addView(view, params);
                    actionTpye++;
                    menuItem.actionType = actionTpye;
                    view.setText(menuItem.title);
                    view.setTag(menuItem);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MessageAction menuItem = (MessageAction) v.getTag();
                            // Items with children open a popup; childless items with a url run
                            // their action; the rest still go to showPopupMenu.
                            if (menuItem.children != null && menuItem.children.size() != 0) {
                                showPopupMenu(menuItem);
                            } else if (!TextUtils.isEmpty(menuItem.url)) {
                                handleMenuAction(menuItem, v);
                            } else {
                                showPopupMenu(menuItem);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Any exception, such as a null jumpType or url, is printed and the tap has no further effect.
     */
    private void handleMenuAction(MessageAction action, View v) {
        try {
            String url = action.url;
            if (action.jumpType.equals(MessageAction.requestHeader)) {
                // The view stays disabled and tinted until the handler receives the task's
                // message.
                v.setEnabled(false);
                v.setBackgroundColor(Color.rgb(221, 193, 205));
                Toast.makeText(getActivity(), "正在查询", Toast.LENGTH_LONG).show();
                new Thread(new UrlRequestTask(v, handler, url)).start();
            } else if (action.jumpType.equals(MessageAction.jumpWeex)) {
                String weexUrl = WeexPagePaths.getInstance().getCustomCarePath();
                WeexActivity.start(getActivity(), weexUrl);
            } else {
                StringBuffer path = new StringBuffer();
                path.append(url);
                // Example: url "a/b" with enabled false becomes "a/b?&titlebarVisible=1"; a url
                // that already has "?" gets no second one.
                if (!url.contains("?"))
                    path.append("?");
                if (!action.enabled) {
                    path.append("&titlebarVisible=1");
                }
                AnalyticsFacade.getInstance().logEvent(getActivity(), path.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the url with the current user's stored session id off the UI thread, then reports
     * back to replyHandler with the view so it can be re-enabled.
     */
    private class UrlRequestTask implements Runnable {

        private Handler replyHandler;
        private String url;
        private View targetView;

        public UrlRequestTask(View targetView, Handler replyHandler,
                              String url) {
            this.replyHandler = replyHandler;
            this.url = url;
            this.targetView = targetView;
        }

        @Override
        public void run() {
            String sessionID = ClientSession.rootNode.currentUser.getStoredXsid();
            HttpUtils.postWithSession(url, null, sessionID);
            try {
                Message m = Message.obtain();
                m.obj = targetView;
                m.what = 0;
                // what is 0 once postWithSession returns; what 1 is sent only if sending this
                // first message throws.
                replyHandler.sendMessage(m);
            } catch (Exception e1) {
                e1.printStackTrace();
                if (replyHandler != null) {
                    Message m = Message.obtain();
                    m.obj = targetView;
                    m.what = 1;
                    replyHandler.sendMessage(m);
                }
            }
        }
    }
}
