/*
 * Lets the user pick one member of a group and hands that member back to the calling screen as its
 * result. onCreate wires the title bar, search bar and member list, then a worker thread reads the
 * group's members from the local database. If fewer than two are cached, it asks the friend
 * manager to refresh the group and stops; the members then arrive later through the subscribed
 * showGroupMembers event. Both paths post the same message to the handler, which closes the
 * loading dialog, drops the current user's own entry and fills the adapter. Tapping a row sets
 * RESULT_OK with the chosen entry and finishes.
 */
package com.dalsalix.messenger.ui.group;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.ToastAlone;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChatDatabase;
import unnamed.ClientSession;
import unnamed.ContactEntry;
import unnamed.DialogHelper;
import unnamed.GroupEvents;
import unnamed.ResourceIds;
import unnamed.Subscribe;

public class ChooseReplyMemberAct extends BaseAct implements TextWatcher,View.OnClickListener{
    
    private ListView membersList;
    private GroupMemberSelectAdapter memberAdapter; 
    
    private String groupJid;
    private Dialog loadingDialog;
    
    private LinearLayout backLayout;
    private ImageButton searchButton;
    private ImageButton clearSearchButton;
    private Button titleButton;
    private EditText searchEdit;
    private RelativeLayout searchBar;
    
    private String lastKeyword;
    /**
     * Message code used by both the database thread and the event callback, so that both sources
     * reach the same branch of the handler.
     */
    private final int messageMembersLoaded = 1000;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.act_choose_replay_groupmember);
        initViews();
    }

    private void initViews(){
        backLayout = (LinearLayout) findViewById(ResourceIds.IdRes.ll_back);
        searchButton = (ImageButton) findViewById(ResourceIds.IdRes.search_btn);
        titleButton = (Button) findViewById(ResourceIds.IdRes.btn_title);
        searchEdit = (EditText) findViewById(ResourceIds.IdRes.edit_search);
        searchBar = (RelativeLayout) findViewById(ResourceIds.IdRes.title_rl_search);
        clearSearchButton = (ImageButton) findViewById(ResourceIds.IdRes.clear_search_btn);
        
        backLayout.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        clearSearchButton.setOnClickListener(this);
        searchEdit.addTextChangedListener(this);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // For IME actions the event can be null, so it is checked before its key code is
                // read; returning true marks Send or Enter as handled and nothing further happens
                // on that key.
                if(actionId == EditorInfo.IME_ACTION_SEND || 
                        event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                    return true;
                }
                return false;
            }
        });
        
        
        // The caller must pass the group under the key "groupJID"; this value drives the database
        // lookup and is the filter applied to incoming member events.
        groupJid = getIntent().getStringExtra("groupJID");
        memberAdapter = new GroupMemberSelectAdapter(getApplicationContext(),false);
        membersList = (ListView) findViewById(ResourceIds.IdRes.listview_members);
        membersList.setAdapter(memberAdapter);
        membersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                ContactEntry gu = (ContactEntry) parent.getItemAtPosition(position);
                
                Intent i = new Intent();
                // The caller reads the chosen member back from the "groupUser" extra of the result
                // intent.
                i.putExtra("groupUser",gu);
                setResult(RESULT_OK,i);
                finish();
            }
        });
        
        if (loadingDialog == null) {
            loadingDialog = DialogHelper.createLoadingDialog(ChooseReplyMemberAct.this,
                    getString(ResourceIds.StringRes.loading));
        }
        loadingDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ContactEntry> members = ChatDatabase.groupNoticeDao.getGroupMembers(groupJid);
                // A list with zero or one entry counts as not cached, so a group with a single
                // stored member triggers a refresh instead of being shown; with two entries the
                // list is posted directly.
                if(members == null || members.size() <= 1){
                    // Not cached locally; the result arrives later through showGroupMembers
                    ClientSession.rootNode.friendManager.refreshGroupInfo(groupJid);
                    return;
                }
                Message msg = new Message();
                msg.what = messageMembersLoaded;
                msg.obj = members;
                handler.sendMessage(msg);
                return;
            }
        }).start();
    }
    
    @Subscribe
    public void showGroupMembers(GroupEvents.GroupMembersEvent evt){
        // Only events for this screen's group are accepted; sending them through the handler moves
        // the adapter update off the thread that delivered the event.
        if(evt != null && evt.groupJid.equals(groupJid)){
            Message msg = new Message();
            msg.what = messageMembersLoaded;
            msg.obj = evt.members;
            handler.sendMessage(msg);
        }
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds.IdRes.ll_back) {
            goBack();
        } else if (id == ResourceIds.IdRes.search_btn) {
            //搜索按钮
            showKeyboard();
            searchBar.setVisibility(View.VISIBLE);
            titleButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
        } else if (id == ResourceIds.IdRes.clear_search_btn) {
          //清空搜索
            searchEdit.setText("");
            
        } 
    }
    
    @Override
    public void onBackPressed() {
        goBack();
    }
    
    /**
     * A Handler built without a Looper binds to the thread constructing the activity, which is the
     * main thread, so adapter and dialog calls in handleMessage run on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (loadingDialog != null)
                loadingDialog.dismiss();
            ChooseReplyMemberAct.this.handler.removeMessages(30000);

            switch (msg.what) {
            case messageMembersLoaded:
                List<ContactEntry> members = (List<ContactEntry>) msg.obj;
                if(members != null){
                    ArrayList<ContactEntry> validMembers = new ArrayList<ContactEntry>();
                    for(ContactEntry member : members){
                        // The entry whose name equals the signed-in user's jid is skipped, so the
                        // user cannot choose themselves; for two cached members, one of them the
                        // user, exactly one row is shown.
                        if(!ClientSession.rootNode.currentUser.userBuilder.getJid().equals(member.name))
                            validMembers.add(member);
                    }
                    
                    memberAdapter.setMembers(validMembers);
                }
                // Also reached when the message carried a null list, in which case the adapter
                // keeps whatever it held before.
                if(memberAdapter.getCount() == 0){
                    ToastAlone.showToast(getApplicationContext(), "\u6682\u65e0\u6210\u5458");
                    return;
                }
                break;
            }
        }
    };
    
    /**
     * Back works in two stages: the first press closes the search bar and restores the title and
     * search button, and only a press outside search mode finishes the activity.
     */
    void goBack() {
        // 判断是否在搜索模式下
        if (searchBar.getVisibility() == View.VISIBLE) {
            searchBar.setVisibility(View.GONE);
            titleButton.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.VISIBLE);

            // 同时隐藏软键盘
            hideKeyboard();
        } else {
            this.finish();
        }
        
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        // Keeps the text as it was before each edit so afterTextChanged can tell whether the
        // keyword actually changed.
        lastKeyword = searchEdit.getText().toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String key = s.toString();
        // The clear button is visible only while the search box holds at least one character.
        if(key.length() > 0){
            clearSearchButton.setVisibility(View.VISIBLE);
        }else
            clearSearchButton.setVisibility(View.GONE);
        
        if(!key.equals(lastKeyword)){
            
        }
    }
    
    private void hideKeyboard() {
        // peekDecorView returns null while the window has no decor view yet, and in that case
        // there is no window token to hide the keyboard from.
        View view = getWindow().peekDecorView();
        if(view != null){
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showKeyboard(){
        // The box is made focusable and focused first because showSoftInput acts on the view that
        // currently holds input focus.
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(searchEdit, 0);
    }
}
