/*
 * Chat panel for a live player session: it shows public chat messages in a list, sends the user's
 * text through the player, and toggles a smiley picker fragment under the input. Incoming public
 * messages and the user's own sent messages both go through addMessage, which appends on the UI
 * thread and scrolls to the end only while autoScroll is set. autoScroll is cleared when the user
 * drags the list and set again once scrolling stops at the last row. The smiley panel is found by
 * its tag in the hosting fragment manager, so its presence decides whether a tap shows or hides
 * it.
 */
package gensee.frag;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.gensee.chat.gif.SpanResource;
import com.gensee.player.OnChatListener;
import com.gensee.player.Player;
import com.gensee.taskret.OnTaskRet;
import com.gensee.view.ChatEditText;

import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.AppResources;
import unnamed.ChatListAdapter;
import unnamed.BaseChatMessage;
import unnamed.ChatUiUtils;
import unnamed.ChatMessage2;
import com.dalsalix.messenger.utils.ToastAlone;
import unnamed.ViewUtils;

public class PlayerChatFrag extends Fragment implements View.OnClickListener, OnChatListener {

    /**
     * Static, so newInstance sets it for every instance of this class; the list adapter, the send
     * action and the own-message name all read it, and a send is skipped while it is null.
     */
    private static Player player;

    /**
     * Whether new messages scroll the list to its last row; starts true and is changed by the
     * list's scroll listener and after a successful send.
     */
    private boolean autoScroll = true;

    private LinearLayout bottomLayout;
    private ChatEditText editText;
    private ListView chatListView;
    private ChatListAdapter chatAdapter;
    private Button sendButton;
    private RelativeLayout smileyLayout;
    private RelativeLayout emptyView;
    /**
     * Last measured height of the bottom input bar in pixels; stays 0 until the bar is first laid
     * out.
     */
    private int bottomHeight;

    private FragmentManager childFragmentManager;


    /**
     * The argument bundle is left empty; the player is passed through the static field instead, so
     * the latest call decides the player for all instances.
     */
    public static PlayerChatFrag newInstance(Player outerPlayer) {
        PlayerChatFrag playerChatFrag = new PlayerChatFrag();
        player = outerPlayer;
        Bundle bundle = new Bundle();

        playerChatFrag.setArguments(bundle);
        return playerChatFrag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(AppResources.Layouts.frag_player_chat, container, false);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ChatUiUtils.init(getActivity());

        chatListView = (ListView)view.findViewById(AppResources.Ids.chat_listview);
        emptyView = (RelativeLayout) view.findViewById(AppResources.Ids.rl_default_nochat);
        editText = (ChatEditText)view.findViewById(AppResources.Ids.edit);
        smileyLayout = (RelativeLayout) view.findViewById(AppResources.Ids.ll_open_smiley);
        sendButton = (Button) view.findViewById(AppResources.Ids.rt_chat_send);
        bottomLayout = (LinearLayout) view.findViewById(AppResources.Ids.layout_chat_bottom);
        
        // Keeps bottomHeight in step with the bar after every layout pass, so getBottomHeight
        // reports its current size.
        bottomLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            
            @Override
            public void onLayoutChange(View arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6,
            	    int arg7, int arg8) {
                bottomHeight = bottomLayout.getHeight();
            }
        });
        
        // Smiley transactions and tag lookups all use the fragment manager hosting this fragment,
        // so showSmileys, hideSmileys and the click and touch handlers see the same tagged panel.
        childFragmentManager = getFragmentManager();

        chatAdapter = new ChatListAdapter(getActivity(), null, player);
        chatListView.setAdapter(chatAdapter);

        editText.addTextChangedListener(new TextWatcher() {
            // Snapshot of the text before each edit, used to undo an edit that pushes the length
            // over the limit.
            private String beforeStr;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeStr = editText.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                String input = arg0.toString();
                // Edits that make the text longer than 200 characters are undone: for example a
                // paste taking 195 characters to 210 restores the 195-character snapshot,
                // converted back to spans, puts the cursor at the end and shows a toast.
                if (input.length() > 200) {
                	editText.setText(SpanResource.convetToSpan(beforeStr, getActivity()));
                    editText.setSelection(editText.getText().length());
                    ToastAlone.showToast(getActivity(), "输入字符过多");
                } else {
                    // The send button is shown only while the field holds text.
                    if (TextUtils.isEmpty(editText.getText().toString())) {
                        sendButton.setVisibility(View.GONE);
                    } else {
                        sendButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        sendButton.setOnClickListener(this);
        smileyLayout.setOnClickListener(this);
        editText.setOnClickListener(this);
        chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A finger drag stops auto-scrolling so incoming messages do not pull the reader
                // away; it resumes only when scrolling comes to rest with the last row visible,
                // e.g. with 30 rows, last visible position 29.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    autoScroll = false;
                } else if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (view.getLastVisiblePosition() == view.getCount() - 1)) {
                    autoScroll = true;
                }
            }

            @Override
            public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

            }
        });

        // Touching the list closes the keyboard and any open smiley panel; returning false lets
        // the list still handle the touch and scroll.
        chatListView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ViewUtils.hideSoftInput(getActivity());
                    PlayerSmileysFrag smileysFrag = (PlayerSmileysFrag) childFragmentManager.findFragmentByTag(SMILEY_FRAGMENT_TAG);
                    if (smileysFrag != null) {
                        hideSmileys();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Private messages are ignored; only public chat reaches the list.
     */
    @Override
    public void onChatWithPerson(long participantId, String sender, int type, String timeStr, String content, int sendUserType) {
    }

    @Override
    public void onChatWithPublic(long participantId, String sender, int type, String timeStr, String content, int sendUserType) {
        // The time string goes in the sender field and the sender's name in extra; the flag is not
        // set here, unlike the user's own messages.
        ChatMessage2 chatMessage = new ChatMessage2();
        chatMessage.setSender(timeStr);
        chatMessage.setText(content);
        chatMessage.setExtra(sender);
        chatMessage.setType(BaseChatMessage.MessageType.PUBLIC_MSG_TYPE.ordinal());

        addMessage(chatMessage);
    }

    /**
     * Mute, room-mute, reconnection and publish events do not change this panel.
     */
    @Override
    public void onMute(boolean mute) {
    }

    @Override
    public void onRoomMute(boolean mute) {
    }

    @Override
    public void onReconnection() {
    }

    @Override
    public void onPublish(boolean arg0) {
    }

    /**
     * Does nothing before the view and adapter exist or after the fragment is detached; otherwise
     * the list change and scroll run on the UI thread, where adapter data must be changed.
     * Synchronized, so concurrent callers post their work one at a time.
     */
    public synchronized void addMessage(final BaseChatMessage msg) {
        if (getActivity() == null || chatAdapter == null) {
            return;
        }
        
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The empty-chat placeholder is hidden with the first message and not shown again
                // here.
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }
                chatAdapter.getList().add(msg);
                chatAdapter.notifyDataSetChanged();
                if (autoScroll) {
                    // Selecting position count minus one brings the newest message into view;
                    // after the 5th message that is position 4.
                    chatListView.setSelection(chatAdapter.getCount() - 1);
                }
            }
        });
    }

    static final String SMILEY_FRAGMENT_TAG = "rt_emoji_smiley";

    /**
     * Creates the panel on first use with a listener that inserts the chosen smiley into the input
     * or sends a delete key to it, then replaces the emoji container's content with it under the
     * shared tag so later lookups find it.
     */
    private void showSmileys() {
        PlayerSmileysFrag smileysFrag = (PlayerSmileysFrag) childFragmentManager.findFragmentByTag(SMILEY_FRAGMENT_TAG);
        if (smileysFrag == null) {
            smileysFrag = PlayerSmileysFrag.newInstance(new SmileyListener() {

                @Override
                public void onSmileySelected(String smiley, Drawable drawable) {
                    editText.insertAvatar(smiley, 0);
                }

                @Override
                public void onBackspace() {
                    editText.dispatchKeyEvent(new KeyEvent(0, KeyEvent.KEYCODE_DEL));
                }
            });

            FragmentTransaction ft = childFragmentManager.beginTransaction();
            ft.add(smileysFrag, SMILEY_FRAGMENT_TAG);
        }

        // tagged so that later lookups can find and hide the panel
        childFragmentManager.beginTransaction().replace(AppResources.Ids.layout_emoji, smileysFrag, SMILEY_FRAGMENT_TAG).commit();
    }

    /**
     * commitAllowingStateLoss avoids an exception when this runs after the activity saved its
     * state, and executePendingTransactions applies the removal at once so the next tag lookup
     * returns null and the toggle shows the panel again.
     */
    private void hideSmileys() {
        PlayerSmileysFrag smileysFrag = (PlayerSmileysFrag) childFragmentManager.findFragmentByTag(SMILEY_FRAGMENT_TAG);

        if (smileysFrag != null) {
        	FragmentTransaction ft = childFragmentManager.beginTransaction();
        	ft.remove(smileysFrag);
        	ft.commitAllowingStateLoss();
        	childFragmentManager.executePendingTransactions();
        }
    }
    
    /**
     * Last height recorded by the layout listener; 0 before the first layout.
     */
    public int getBottomHeight(){
    	return this.bottomHeight;
    }
    

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // An empty field only shows a prompt toast. Otherwise the text is sent as plain and rich
        // text, and the field is cleared and the keyboard hidden right away without waiting for
        // the result, even when no player is set.
        if (id == AppResources.Ids.rt_chat_send) {
            if (TextUtils.isEmpty(editText.getText().toString())) {
                ToastAlone.showToast(getActivity(), "请输入聊天信息");
            } else {
                if (player != null) {
                    final String chatText = editText.getChatText();
                    final String richText = editText.getRichText();
                    player.chatToPublic(chatText, richText, new OnTaskRet() {
                        @Override
                        public void onTaskRet(final boolean success, final int err, final String desc) {
                            // The result may arrive after the fragment is detached, in which case
                            // it is dropped.
                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (success) {
                                        ChatMessage2 chatMessage = new ChatMessage2();
                                        // Follows the same field layout as onChatWithPublic (the
                                        // sender field holds the time), with the flag set to mark
                                        // the user's own message.
                                        chatMessage.setSender(new SimpleDateFormat("HH:mm:ss").format(new Date()));
                                        // richText was captured before the field was cleared, so
                                        // it still holds what was sent.
                                        chatMessage.setText(richText);
                                        chatMessage.setExtra(player.getSelfInfo().getName());
                                        chatMessage.setFlag(true);
                                        chatMessage.setType(BaseChatMessage.MessageType.PUBLIC_MSG_TYPE.ordinal());

                                        addMessage(chatMessage);

                                        // addMessage's runOnUiThread runs its work at once here
                                        // because this code is already on the UI thread, so this
                                        // reset takes effect for later messages, which then follow
                                        // the end of the list again.
                                        autoScroll = true;
                                        ToastAlone.showToast(activity, "发送成功！");
                                    } else {
                                        ToastAlone.showToast(activity, "发送失败，请稍后重试");
                                    }
                                }
                            });
                        }
                    });
                }
                editText.setText("");
                ViewUtils.hideSoftInput(getActivity());
            }
        } else if (id == AppResources.Ids.ll_open_smiley) {
            // The panel's presence under its tag decides the toggle: absent means hide the
            // keyboard and show it, present means remove it.
            PlayerSmileysFrag smileysFrag = (PlayerSmileysFrag) childFragmentManager.findFragmentByTag(SMILEY_FRAGMENT_TAG);
            if (smileysFrag == null) {
                ViewUtils.hideSoftInput(getActivity());
                showSmileys();
            } else {
                hideSmileys();
            }
        } else if (id == AppResources.Ids.edit) {
            // Tapping the input focuses it and closes any open smiley panel.
            editText.requestFocus();
            hideSmileys();
        }
    }

    /**
     * Callback from the smiley panel to the chat input: a chosen smiley's name and image, or a
     * delete request from the panel's delete cell.
     */
    public interface SmileyListener {

        void onSmileySelected(String name, Drawable drawable);

        void onBackspace();
    }

}
