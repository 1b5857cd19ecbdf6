/*
 * A vertical layout that swaps fragments into two containers, the operation panel (input panel or
 * menu panel) and the extra panel, through the host activity's support FragmentManager. The panel
 * shown on attach depends on the account given to setAccount, so setAccount has to be called
 * before the view is attached. The text methods find the input panel by its tag and do nothing
 * when it has not been added. Each show or hide commits while allowing state loss and then runs
 * pending transactions, so the fragment change has taken effect when the call returns.
 */
package com.dalsalix.messenger.message.sendpanel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalsalix.messenger.message.MessageAction;
import com.dalsalix.messenger.message.MessageFragmentRegistry;
import com.dalsalix.messenger.ui.BaseFrag;

import java.util.ArrayList;

import org.json.JSONException;

import unnamed.FragmentProvider;
import unnamed.ResourceIds.AnimRes;
import unnamed.ResourceIds.IdRes;
import unnamed.ViewUtils;

/**
 * Message related : The operation panel of a chat, holding the input, menu and extra panels.
 */
public class SendPanel extends LinearLayout {
    private Context context;
    private FragmentManager fragmentManager;

    /**
     * Passed to the input panel on every showInputPanel; account also picks the first panel in
     * onAttachedToWindow.
     */
    private String account;
    private boolean sandboxMode;

    public SendPanel(Context context) {
        super(context);
        init(context);
    }

    public SendPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.setOrientation(LinearLayout.VERTICAL);
        // The cast requires the panel to be created with a FragmentActivity context, otherwise
        // construction throws ClassCastException.
        this.fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // One fixed account gets the menu panel; every other account, null included, gets the
        // input panel without animation, since reset is false.
        if ("pay#service@chatapp.example".equals(account)) {
            showMenuPanel();
        } else {
            showInputPanel(false);
        }
    }

    public void setAccount(String account, boolean sandboxMode) {
        this.account = account;
        this.sandboxMode = sandboxMode;
    }

    /**
     * Stored for callers through the getters and setters below; nothing else in this class reads
     * them.
     */
    private boolean keyboardUp;
    private boolean moreClick;

    public SendPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Adds one view-less fragment per factory that returns a non-null fragment, numbering tags
     * only over the fragments actually added: factories returning frag, null, frag give
     * PluginsInteract:0 and PluginsInteract:1. Skipped when restoring, since the FragmentManager
     * brings back the fragments saved with the instance state.
     */
    public void addPluginFragments(Bundle savedInstanceState) {
        if (savedInstanceState != null)
            return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        int index = 0;
        for (FragmentProvider factory : MessageFragmentRegistry.pluginFactories) {
            BaseFrag frag = factory.getFragment();
            if (null != frag) {
                transaction.add(frag, getPluginTag(index++));
            }
        }
        // An empty transaction is not committed; running pending transactions makes the plugin
        // fragments findable by tag as soon as this returns.
        if (!transaction.isEmpty()) {
            transaction.commit();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Tag format shared with code that looks plugin fragments up by index.
     */
    public static String getPluginTag(int index) {
        return "PluginsInteract:" + index;
    }

    public void setKeyboardUp(boolean up) {
        keyboardUp = up;
    }

    public boolean getKeyboardUp() {
        return keyboardUp;
    }

    public void setMoreClick(boolean more) {
        moreClick = more;
    }

    public boolean getMoreClick() {
        return moreClick;
    }


    /**
     * Forwards to insertText on the input panel found by tag; ignored while no input panel is
     * added.
     */
    public void setInputText(CharSequence text) {
        InputPanelFragment inputPanelFragment = (InputPanelFragment) fragmentManager.findFragmentByTag("MessageInteract:input");
        if (inputPanelFragment != null) {
            inputPanelFragment.insertText(text);
        }
    }

    /**
     * Hands the text as a String to the input panel's sendEmoticon; text must be non-null whenever
     * the input panel exists.
     */
    public void appendInputText(CharSequence text) {
        InputPanelFragment inputPanelFragment = (InputPanelFragment) fragmentManager.findFragmentByTag("MessageInteract:input");
        if (inputPanelFragment != null) {
            inputPanelFragment.sendEmoticon(text.toString());
        }
    }

    /**
     * Forwards head, text and modelData unchanged to the input panel's insertMention.
     */
    public void sendInputData(String head, String text, String modelData) {
        InputPanelFragment inputPanelFragment = (InputPanelFragment) fragmentManager.findFragmentByTag("MessageInteract:input");
        if (inputPanelFragment != null) {
            inputPanelFragment.insertMention(head, text, modelData);
        }
    }


    /**
     * Calls deleteChar on the input panel once per call; does nothing without an input panel.
     */
    public void clearInput() {
        InputPanelFragment inputPanelFragment = (InputPanelFragment) fragmentManager.findFragmentByTag("MessageInteract:input");
        if (inputPanelFragment != null) {
            inputPanelFragment.deleteChar();
        }
    }


    public CharSequence getText() {
        return null;
    }

    public void setText(CharSequence text) {

    }

    /**
     * Builds two or three fixed actions, all disabled: an unpaid-fee query sent as a request
     * (actionType 1), a help page in a web view (2), and a customer-service page opened through
     * jumpWeex (3).
     */
    private ArrayList<MessageAction> buildMenuItems() throws JSONException {
        ArrayList<MessageAction> menuActions = new ArrayList<>();
        MessageAction unOderAction = new MessageAction();
        unOderAction.url = "https://order-api.example/studentOrder/getAllNoPayMentStudentOrders";
        unOderAction.jumpType = MessageAction.requestHeader;
        unOderAction.title = "未缴费查询";
        unOderAction.actionType = 1;
        unOderAction.enabled = false;
        menuActions.add(unOderAction);

        MessageAction helpAction = new MessageAction();
        helpAction.url = "https://pay.example/help/help.html";
        helpAction.jumpType = MessageAction.jumpWebview;
        helpAction.title = "帮助";
        helpAction.actionType = 2;
        helpAction.enabled = false;
        menuActions.add(helpAction);

        // The service action is left out when the app runs under the one package name compared
        // here.
        if (!"com.dttpay.jiaofutong".equals(getContext().getPackageName())) {
            MessageAction serviceAction = new MessageAction();
            serviceAction.url = "https://pay.example/service/service.html";
            serviceAction.jumpType = MessageAction.jumpWeex;
            serviceAction.title = "客服";
            serviceAction.actionType = 3;
            serviceAction.enabled = false;
            menuActions.add(serviceAction);
        }

        return menuActions;
    }

    /**
     * Reuses the menu fragment if one is already tagged, swaps it into the operation panel with a
     * push-up animation, and runs the transaction at once so the fragment is added before its
     * items are set.
     */
    public void showMenuPanel() {
        MenuPanelFragment panel = (MenuPanelFragment) fragmentManager.findFragmentByTag("MessageInteract:menu");

        if (panel == null) {
            panel = new MenuPanelFragment();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(AnimRes.push_up_in, AnimRes.push_up_out);
        transaction.replace(IdRes.operation_panel, panel, "MessageInteract:menu");
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();

        // A JSONException while building the items is only printed, and no items are passed to the
        // menu.
        try {
            panel.setMenuItems(buildMenuItems());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * reset only decides whether the swap is animated; the fragment is reused by tag and receives
     * the current account and sandbox flag before the replace.
     */
    public void showInputPanel(boolean reset) {
        InputPanelFragment panel = (InputPanelFragment) fragmentManager.findFragmentByTag("MessageInteract:input");

        if (panel == null) {
            panel = new InputPanelFragment();
        }
        panel.setChatInfo(account, sandboxMode);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (reset) {
            transaction.setCustomAnimations(AnimRes.push_up_in, AnimRes.push_up_out);
        }
        transaction.replace(IdRes.operation_panel, panel, "MessageInteract:input");
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Sizes the extra container before swapping: 156dp for a PluginsFragment, wrap content for any
     * other fragment; the new fragment replaces whatever extra fragment was there.
     */
    public void showExtraPanel(Fragment fragment) {
        FrameLayout extra = (FrameLayout) findViewById(IdRes.extra_panel);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) extra.getLayoutParams();
        if (fragment instanceof PluginsFragment) {
            layoutParams.height = ViewUtils.dp2px(context, 156);
        } else {
            layoutParams.height = LayoutParams.WRAP_CONTENT;
        }
        extra.setLayoutParams(layoutParams);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(IdRes.extra_panel, fragment, "MessageInteract:extra");
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Height used by setVisibility(true); stays 0 until setExtraPanelHeight is called.
     */
    private int extraPanelHeight;

    public void setExtraPanelHeight(int extraPanelHeight) {
        this.extraPanelHeight = extraPanelHeight;
    }

    /**
     * A boolean overload that leaves View visibility untouched and only switches the extra
     * container's height between the stored value and wrap content.
     */
    public void setVisibility(boolean show) {
        FrameLayout extra = (FrameLayout) findViewById(IdRes.extra_panel);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) extra.getLayoutParams();
        if (show) {
            layoutParams.height = this.extraPanelHeight;
        } else {
            layoutParams.height = LayoutParams.WRAP_CONTENT;
        }
        extra.setLayoutParams(layoutParams);
    }

    public Fragment getExtra() {
        return fragmentManager.findFragmentByTag("MessageInteract:extra");
    }

    /**
     * Does nothing when no extra fragment is tagged; otherwise the container is set back to wrap
     * content before the fragment is removed, so the emptied container collapses.
     */
    public void hideExtraPanel() {
        Fragment extra = getExtra();
        if (extra != null) {
            FrameLayout ep = (FrameLayout) findViewById(IdRes.extra_panel);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ep.getLayoutParams();
            layoutParams.height = LayoutParams.WRAP_CONTENT;
            ep.setLayoutParams(layoutParams);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(extra);
            transaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }
}
