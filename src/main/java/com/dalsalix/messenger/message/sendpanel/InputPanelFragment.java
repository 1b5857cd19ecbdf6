/*
 * Runs the chat input bar: it switches between text, voice and plugin input, sends text, emoticon,
 * video and location messages for the current chat, and tracks "@" mentions in group chats. Button
 * taps reach onClick, which either sends or opens an extra panel through the activity's SendPanel
 * view. Every send builds a MessageContent and hands it to MessageFragmentRegistry.renderMessage
 * on a new thread. The text watcher callbacks share previousText: beforeTextChanged stores a
 * snapshot and afterTextChanged compares it with the new text to spot a single typed or deleted
 * character. setChatInfo must be called before messages are sent or mentions are tracked, since
 * chatJid gates both.
 */
package com.dalsalix.messenger.message.sendpanel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalsalix.messenger.message.MessageContent;
import com.dalsalix.messenger.message.MessageFragmentRegistry;
import com.dalsalix.messenger.message.MessageListFragment;
import com.dalsalix.messenger.message.sendpanel.location.LocationEvent;
import com.dalsalix.messenger.message.sendpanel.video.VideoMessage;
import com.dalsalix.messenger.ui.BaseFrag;
import com.dalsalix.messenger.ui.group.ChooseReplyMemberAct;
import com.dalsalix.messenger.utils.CollectionUtils;
import com.dalsalix.messenger.utils.ToastAlone;
import com.dalsalix.messenger.widget.PullRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ResourceIds;
import unnamed.Subscribe;
import unnamed.TabHeader;
import unnamed.ViewUtils;

public class InputPanelFragment extends BaseFrag implements TextWatcher, View.OnClickListener {

    /**
     * Input mode of the bar; setInputMode reads each value to choose the switch button's image
     * level.
     */
    public static enum InputMode {

        TEXT(0), VOICE(1), PLUGIN(2);

        /**
         * Numeric code passed to setImageLevel; the constructors give each constant a value equal
         * to its ordinal.
         */
        private int value = 0;

        private InputMode(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "InputMode{" +
                    " name()=" + name() +
                    " ordinal()=" + ordinal() +
                    " value=" + value +
                    "}";
        }
    }

    private EditText inputEditText;
    /**
     * Last mode passed to setInputMode; the change_input_mode button reads it to decide which way
     * to toggle.
     */
    private InputMode inputMode = InputMode.TEXT;

    private String chatJid;
    private boolean isGroup;
    /**
     * Text as it was just before the latest edit, used by afterTextChanged to find which single
     * character was added or removed.
     */
    private String previousText;

    /**
     * Maps a mention key, filled by insertMention, to the value that sendMessage puts into the
     * message's urls list.
     */
    private Map<String, String> mentionMap = new HashMap<>();

    public InputPanelFragment() {

    }

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(ResourceIds.LayoutRes.input_panel_layout, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        inputEditText = (EditText) v.findViewById(ResourceIds.IdRes.edit);

        v.findViewById(ResourceIds.IdRes.send).setOnClickListener(this);
        v.findViewById(ResourceIds.IdRes.open_plugins).setOnClickListener(this);
        v.findViewById(ResourceIds.IdRes.change_input_mode).setOnClickListener(this);
        v.findViewById(ResourceIds.IdRes.text_to_menu_switcher).setOnClickListener(this);
        v.findViewById(ResourceIds.IdRes.open_smiley).setOnClickListener(this);
        inputEditText.setOnClickListener(this);
        inputEditText.addTextChangedListener(this);
    }

    /**
     * Resets to TEXT each time the fragment starts, which also focuses the field and shows the
     * keyboard; the view exists by then, which setInputMode needs.
     */
    @Override
    public void onStart() {
        super.onStart();
        setInputMode(InputMode.TEXT);
    }

    /**
     * chatJid is the target of every send, and afterTextChanged only toggles buttons or handles
     * mentions once it is non-empty; isGroup turns on mention parsing in sendMessage.
     */
    public void setChatInfo(String chatJid, boolean isGroup) {
        this.chatJid = chatJid;
        this.isGroup = isGroup;
    }

    // Event
    @Subscribe
    public void SendLocationEvent(LocationEvent event) {
        // Location events from the event bus are sent to whichever chat setChatInfo last set.
        sendLocation(chatJid, event, isGroup);
    }

    /**
     * Recorded videos are sent with a duration of "0" and the file path under "file_path".
     */
    @Subscribe
    public void RecordVideoEvent(VideoMessage event) {
        HashMap<String, String> tmp = new HashMap<String, String>();
        tmp.put("duration", String.valueOf(0));
        tmp.put("file_path", event.path);
        sendVideo(tmp);
    }

    /**
     * Sends a video message; the payload map is passed on unchanged.
     */
    private void sendVideo(HashMap<String, String> video) {
        final MessageContent videoContent = new MessageContent();
        videoContent.localPath = chatJid;
        videoContent.contentType = "video/mp4";
        videoContent.payload = video;

        // Rendering runs on a new thread, so the click or event handler returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageFragmentRegistry.renderMessage(videoContent);
            }
        }).start();
    }

    /**
     * Sends text, opens the plugin or smiley panel, toggles voice/text, or jumps to the newest
     * message, depending on the tapped view.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds.IdRes.send) {
            sendText(inputEditText.getText().toString(), chatJid, isGroup);
            // The field is cleared even when sendMessage rejects the text as blank.
            inputEditText.setText(null);
        } else if (v.getId() == ResourceIds.IdRes.open_plugins) {
            setInputMode(InputMode.PLUGIN);
            SendPanel sendPanel = (SendPanel) (getActivity().findViewById(ResourceIds.IdRes.send_panel_bottom));
            Fragment extra = sendPanel.getExtra();
            // A second tap while the plugin panel shows and the keyboard is down closes the panel
            // instead of rebuilding it.
            if (extra != null && !sendPanel.getKeyboardUp()) {
                if (null != extra && extra instanceof PluginsFragment) {
                    sendPanel.hideExtraPanel();
                    return;
                }
            }
            sendPanel.setMoreClick(true);

            List<TabHeader> plugins = CollectionUtils.newArrayList();
            // Looks up one fragment per plugin factory by its tag; matches that are TabHeaders get
            // their position as icon index, and duplicates are skipped.
            for (int i = 0, length = MessageFragmentRegistry.pluginFactories.size(); i < length; ++i) {
                String tag = SendPanel.getPluginTag(i);
                Fragment f = getFragmentManager().findFragmentByTag(tag);
                if (f instanceof TabHeader && !plugins.contains(f)) {
                    TabHeader p = (TabHeader) f;
                    p.setIconResource(i);
                    plugins.add(p);
                }
            }
            PluginsFragment fragment = new PluginsFragment();
            fragment.setChatInfo(chatJid, isGroup);
            fragment.setPlugins(plugins);
            sendPanel.showExtraPanel(fragment);
        } else if (v.getId() == ResourceIds.IdRes.change_input_mode) { // 变换输入模式
            // Toggles between voice and text; any other current mode, including PLUGIN, goes to
            // VOICE.
            if (inputMode == InputMode.VOICE) { // TO TEXT
                setInputMode(InputMode.TEXT);
            } else { // TO VOICE
                setInputMode(InputMode.VOICE);
            }
            SendPanel sendPanel = (SendPanel) (getActivity().findViewById(ResourceIds.IdRes.send_panel_bottom));
            // Switching modes always closes the extra panel.
            sendPanel.hideExtraPanel();
        } else if (v.getId() == ResourceIds.IdRes.edit) {
            setInputMode(InputMode.TEXT);
            MessageListFragment messageListFragment = (MessageListFragment) getFragmentManager().findFragmentById(ResourceIds.IdRes.list);
            PullRefreshListView listView = messageListFragment.getListView();
            // Selecting the position equal to the item count scrolls the message list to its end.
            listView.setSelection(listView.getCount());
        } else if (v.getId() == ResourceIds.IdRes.open_smiley) { // 打开表情

            setInputMode(InputMode.PLUGIN);
            SendPanel sendPanel = (SendPanel) (getActivity().findViewById(ResourceIds.IdRes.send_panel_bottom));
            Fragment extra = sendPanel.getExtra();
            // The smiley panel is shown only when it is not already the extra panel, so tapping
            // again keeps it open.
            if (extra == null || !(extra instanceof SmileysContainerFragment)) {
                // 弹出表情面板
                sendPanel.setMoreClick(true);
                sendPanel.showExtraPanel(SmileysContainerFragment.newInstance());
            }
        }
    }

    public void sendEmoticon(String path) {
        sendMessage(path, chatJid, "text/emoticon", isGroup);
    }

    private void sendText(String text, String chatJid, boolean isGroup) {
        sendMessage(text, chatJid, "text/markup", isGroup);
    }

    /**
     * Text that is empty after removing \s whitespace is refused with a toast; otherwise the
     * message is built with the given type and rendered off the UI thread.
     */
    private void sendMessage(String text, String chatJid, String type, boolean isGroup) {
        if (TextUtils.isEmpty(text.replaceAll("\\s", ""))) {
            ToastAlone.showToast(getActivity(), "不能发送空白的消息");
            return;
        }

        final MessageContent textContent = new MessageContent();
        textContent.localPath = chatJid;
        textContent.contentType = type;
        textContent.payload = text;
        if (isGroup) {
            List<String> accounts = new ArrayList<>();
            List<String> nickNames = new ArrayList<>();
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\u3000') {
                    if (i - 1 > 0) {
                        for (int j = i - 1; j >= 0; j--) {
                            if (text.charAt(j) == '@') {
                                j++;
                                nickNames.add(text.substring(j, i + 1));

                                break;
                            }
                        }
                    }
                }
            }
            // Only nicknames whose key insertMention stored with a non-empty value add an account;
            // others are dropped silently.
            for (String nickName : nickNames) {
                if (!TextUtils.isEmpty(mentionMap.get(nickName))) {
                    accounts.add(mentionMap.get(nickName));
                }
            }
            textContent.urls = accounts;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageFragmentRegistry.renderMessage(textContent);
            }
        }).start();
    }

    /**
     * Builds a location message from the event's coordinates, address and place name, addressed to
     * chatJid.
     */
    private void sendLocation(String chatJid, LocationEvent event, boolean isGroup) {
        final MessageContent.LocationContent locationContent = new MessageContent.LocationContent();
        locationContent.localPath = chatJid;
        locationContent.latitude = event.latitude;
        locationContent.longitude = event.longitude;
        locationContent.address = event.address;
        locationContent.placeName = event.placeName;
        locationContent.payload = "87848";
        locationContent.contentType = "text/location";
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageFragmentRegistry.renderMessage(locationContent);
            }
        }).start();
    }

    /**
     * Updates the switch button, the field and the record button for the chosen mode; getView()
     * must be non-null, so call it only after onViewCreated.
     */
    public void setInputMode(InputMode mode) {
        inputMode = mode;

        ImageView voiceButton = (ImageView) getView().findViewById(ResourceIds.IdRes.change_input_mode);
        View edit = getView().findViewById(ResourceIds.IdRes.edit);
        View record_btn = getView().findViewById(ResourceIds.IdRes.record_btn);

        switch (mode) {
            case TEXT:
                // The button shows the mode a tap would switch to: VOICE's level in TEXT and
                // PLUGIN modes, TEXT's level in VOICE mode.
                voiceButton.setImageLevel(InputMode.VOICE.getValue());
                voiceButton.setBackgroundDrawable(getResources().getDrawable(ResourceIds.DrawableRes.ic_voice));
                record_btn.setVisibility(View.GONE);
                edit.setVisibility(View.VISIBLE);
                inputEditText.requestFocus();
                ViewUtils.showSoftInput(getActivity(), inputEditText, 0);
                break;

            case VOICE:
                ViewUtils.hideSoftInput(getActivity());
                voiceButton.setImageLevel(InputMode.TEXT.getValue());
                voiceButton.setBackgroundDrawable(getResources().getDrawable(ResourceIds.DrawableRes.ic_text));
                edit.setVisibility(View.GONE);
                record_btn.setVisibility(View.VISIBLE);
                break;

            case PLUGIN:
                voiceButton.setImageLevel(InputMode.VOICE.getValue());
                voiceButton.setBackgroundDrawable(getResources().getDrawable(ResourceIds.DrawableRes.ic_voice));
                record_btn.setVisibility(View.GONE);
                edit.setVisibility(View.VISIBLE);
                inputEditText.requestFocus();
                // Unlike TEXT, PLUGIN keeps the field focused but hides the keyboard so the extra
                // panel has room.
                ViewUtils.hideSoftInput(getActivity());
                break;
        }
    }

    /**
     * Replaces the current selection, or inserts at the cursor when start equals end; min and max
     * cover a selection made backwards.
     */
    public void insertText(CharSequence text) {
        int start = inputEditText.getSelectionStart();
        int end = inputEditText.getSelectionEnd();
        inputEditText.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
    }

    /**
     * Inserts like insertText and also records key to value so sendMessage can turn this mention
     * into an account.
     */
    public void insertMention(String text, String key, String value) {
        int start = inputEditText.getSelectionStart();
        int end = inputEditText.getSelectionEnd();
        inputEditText.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
        mentionMap.put(key, value);
    }

    /**
     * Sends a DEL key press, so the field deletes the selection or the character before the
     * cursor, and afterTextChanged then handles mention removal.
     */
    public void deleteChar() {
        inputEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    /**
     * Snapshot for afterTextChanged; it runs before every change, including the setText calls
     * afterTextChanged makes.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        previousText = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String value = s.toString();
        int index = 0;
        if (!TextUtils.isEmpty(chatJid)) {
            if (chatJid.indexOf("#muc") > 0 && previousText.length() - value.length() == 1) {
                try {
                    // Finds the first differing index; when the deleted character was last,
                    // value.charAt runs past the shorter string and the catch sets index to the
                    // last position of previousText.
                    for (int i = 0; i < previousText.length(); i++) {
                        if (value.charAt(i) != previousText.charAt(i)) {
                            index = i;
                            break;
                        }
                    }
                } catch (Exception e) {
                    index = previousText.length() - 1;
                    e.printStackTrace();
                }
                if (previousText.charAt(index) == '\u3000') {
                    int indexAt = -1;
                    for (int j = index; j >= 0; j--) {
                        if (previousText.charAt(j) == '@') {
                            indexAt = j;
                            break;
                        }
                    }
                    if (indexAt != -1) {
                        StringBuffer stringBuffer = new StringBuffer();
                        for (int j = 0; j < previousText.length(); j++) {
                            if (j < indexAt || j > index) {
                                stringBuffer.append(previousText.charAt(j));
                            }
                        }
                        // setText re-enters this watcher with the rebuilt text, and
                        // beforeTextChanged refreshes previousText first.
                        inputEditText.setText(stringBuffer.toString());
                        inputEditText.setSelection(indexAt);
                    }
                }

            }
            // Non-empty text shows send and hides the plugins button, switching back from the
            // record button if it was visible; empty text does the reverse.
            if (inputEditText.getText().toString().length() > 0) {
                if(getView().findViewById(ResourceIds.IdRes.record_btn).getVisibility() == View.VISIBLE){
                    getView().findViewById(ResourceIds.IdRes.record_btn).setVisibility(View.GONE);
                    getView().findViewById(ResourceIds.IdRes.edit).setVisibility(View.VISIBLE);
                }
                getView().findViewById(ResourceIds.IdRes.open_plugins).setVisibility(View.GONE);
                getView().findViewById(ResourceIds.IdRes.send).setVisibility(View.VISIBLE);

            } else {
                getView().findViewById(ResourceIds.IdRes.send).setVisibility(View.GONE);
                getView().findViewById(ResourceIds.IdRes.open_plugins).setVisibility(View.VISIBLE);
            }
            if (chatJid.indexOf("#muc") > 0 && value.length() - previousText.length() == 1) {
                try {
                    // Mirror of the deletion search; a character added at the end makes
                    // previousText.charAt throw, so index becomes the last position of value.
                    for (int i = 0; i < value.length(); i++) {
                        if (value.charAt(i) != previousText.charAt(i)) {
                            index = i;
                            break;
                        }
                    }
                } catch (Exception e) {
                    index = value.length() - 1;
                    e.printStackTrace();
                }
                // A typed '@' opens member selection with request code 11 unless it directly
                // follows an ASCII letter or digit, so "a@" does not open it but " @" and a
                // leading "@" do.
                if (value.charAt(index) == '@') {
                    if (index > 0) {
                        String beforeAt = "" + value.charAt(index - 1);
                        if (!beforeAt.matches("^([a-zA-Z0-9])$")) {
                            Intent intent = new Intent(getActivity(), ChooseReplyMemberAct.class);
                            intent.putExtra("groupJID", chatJid);
                            getActivity().startActivityForResult(intent, 11);
                        }
                    } else {
                        Intent intent = new Intent(getActivity(), ChooseReplyMemberAct.class);
                        intent.putExtra("groupJID", chatJid);
                        getActivity().startActivityForResult(intent, 11);
                    }
                }
            }
        }
    }
}
