/*
 * Search screen that runs queries through MessageListPresenter and shows results with one of two
 * adapters chosen by search mode: AddFriendAdapter for mode 3, RosterSearchAdapter otherwise.
 * Typing triggers a search on each change except in mode 3, where only the keyboard search action
 * does. Results return through onUsersFound, which in the mixed list keeps four contacts and four
 * groups plus a "more" row for each. Tapping a "more" row starts another instance of this screen
 * with a narrower filter, and any non-cancelled result from it is passed back up so the first
 * caller gets the pick.
 */
package com.dalsalix.messenger.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsalix.messenger.ui.BaseFragmentAct;
import com.dalsalix.messenger.utils.ToastAlone;

import java.util.ArrayList;
import java.util.List;

import unnamed.AddUserRequestEvent;
import unnamed.MessageListPresenter;
import unnamed.ResourceIds;
import unnamed.UserListCallbacks;
import unnamed.UserSearchResult;
import unnamed.UserSyncService;
import unnamed.Subscribe;

public class SearchForAllAct extends BaseFragmentAct implements UserListCallbacks.UserListListener, View.OnClickListener{

    private ListView resultList;
    private EditText searchText;
    private ImageView clearButton;
    private MessageListPresenter searcher;
    //搜索模式 0全部搜索 1、2搜索返回 3手机号搜索
    private int searchMode = 0;
    //结果范围：全部、联系人或群聊
    private int moreMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android refuses window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIds.LayoutRes.act_all_search);

        searchMode = getIntent().getIntExtra("search_modle", 0);
        moreMode = getIntent().getIntExtra("more", MessageListPresenter.FILTER_ALL);

        // The back control appears only on a filtered "more" list; the top-level list relies on
        // the cancel view.
        if (moreMode != MessageListPresenter.FILTER_ALL){
            findViewById(ResourceIds.IdRes.include_back).setVisibility(View.VISIBLE);
            findViewById(ResourceIds.IdRes.include_back).setOnClickListener(this);
        } else {
            findViewById(ResourceIds.IdRes.include_back).setVisibility(View.GONE);
        }

        // Created once here; doSearch queries it and onDestroy disposes it.
        searcher = new MessageListPresenter(this);

        searchText = (EditText) this.findViewById(ResourceIds.IdRes.et_search_text);
        resultList = (ListView) this.findViewById(ResourceIds.IdRes.list_search_roster_result);
        BaseAdapter baseAdapter;
        if (searchMode == 3){
            baseAdapter = new AddFriendAdapter(this);
        } else {
            baseAdapter = new RosterSearchAdapter(this, searchMode, moreMode);
        }
        resultList.setAdapter(baseAdapter);

        clearButton = (ImageView) this.findViewById(ResourceIds.IdRes.iv_search_clear);

        updateHint();
        // Listeners are bound before the preset key is written, so the setText below fires
        // afterTextChanged and runs the first search at once, except in mode 3.
        bindListeners();
        if (getIntent().hasExtra("key")){
            String keyStr = getIntent().getStringExtra("key");
            if (!TextUtils.isEmpty(keyStr)){
                searchText.setText(keyStr);
                // Puts the cursor after the preset text.
                searchText.setSelection(keyStr.length());
            }
        }
    }

    /**
     * The key is added only when non-empty, so onCreate leaves the box blank for null or an empty
     * string. The request code matches the branch in onActivityResult that relays nested results.
     */
    public static void startWithKey(Activity activity, int searchMode, int moreMode, String key){
        Intent intent = new Intent(activity, SearchForAllAct.class);
        intent.putExtra("search_modle", searchMode);
        intent.putExtra("more", moreMode);
        if (!TextUtils.isEmpty(key)){
            intent.putExtra("key", key);
        }
        activity.startActivityForResult(intent, 0x00000c04);
    }

    /**
     * Leaves out "more", so the screen opens with FILTER_ALL and no preset key.
     */
    public static void startWithRequest(Activity activity, int searchMode, int request){
        Intent intent = new Intent(activity, SearchForAllAct.class);
        intent.putExtra("search_modle", searchMode);
        activity.startActivityForResult(intent, request);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For this request and result pair, reads jid and msg4send from the returned data and
        // sends the message on a new thread, off the UI thread.
        if (requestCode == 2004 && resultCode == 2003){
            if (data != null){
                new Thread(new Runnable() {
                    @Override public void run() {
                        String jid = data.getStringExtra("jid");
                        String msg4send = data.getStringExtra("msg4send");
                        new UserSyncService().sendMessage(jid, msg4send);
                    }
                }).start();
            }
        } else if (requestCode == 0x00000c04 && resultCode != RESULT_CANCELED){
            // Closes this screen when a nested screen returns a result and passes its data on, so a pick
            // made on a "more" list reaches the first caller.
            setResult(RESULT_OK, data);
            this.finish();
        }
    }

    /**
     * Disposes the presenter created in onCreate; the null check covers an onCreate that never
     * reached that point.
     */
    @Override protected void onDestroy() {
        if (searcher != null)
            searcher.dispose();

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds.IdRes.include_back || id == ResourceIds.IdRes.tv_cancel) {
            finish();
        } else if (id == ResourceIds.IdRes.iv_search_clear) {
            clearInput();
        } 
    }

    @Override
    public void onUsersFound(final List<UserSearchResult> userList) {
        if (resultList.getAdapter() != null){
            if (resultList.getAdapter() instanceof RosterSearchAdapter){
                RosterSearchAdapter adapter = ((RosterSearchAdapter) resultList.getAdapter());
                // Trimming runs only on the mixed list and only when the last result is a group.
                if (userList != null && userList.size() > 0 && userList.get(userList.size() - 1).isGroup && (moreMode == MessageListPresenter.FILTER_ALL)){
                    // 联系人和群聊各保留前4条，其余以“更多”条目代替
                    List<UserSearchResult> userResultList = new ArrayList<>();
                    List<UserSearchResult> groupResultList = new ArrayList<>();
                    for (UserSearchResult userSearchResult : userList) {
                        if (userSearchResult.isGroup){
                            // For each kind the first four are kept. The fifth becomes a "more"
                            // row and is itself dropped, and later ones fail the size check
                            // because the size is then five. For example, six contacts give four
                            // contacts plus more_user.
                            if (groupResultList.size() == 4){
                                UserSearchResult userSearchResult1 = new UserSearchResult();
                                userSearchResult1.isGroup = true;
                                userSearchResult1.jid = "more_group";
                                userSearchResult1.name = "更多群聊";
                                groupResultList.add(userSearchResult1);
                            } else if (groupResultList.size() <= 4) {
                                groupResultList.add(userSearchResult);
                            }
                        } else {
                            if (userResultList.size() == 4){
                                UserSearchResult userSearchResult1 = new UserSearchResult();
                                userSearchResult1.isGroup = false;
                                userSearchResult1.jid = "more_user";
                                userSearchResult1.name = "更多联系人";
                                userResultList.add(userSearchResult1);
                            } else if (userResultList.size() <= 4) {
                                userResultList.add(userSearchResult);
                            }
                        }
                    }
                    // Contacts go first and groups after; isSectionStart depends on that order to
                    // place its headers.
                    List<UserSearchResult> arrayList = new ArrayList<>();
                    arrayList.addAll(userResultList);
                    arrayList.addAll(groupResultList);
                    adapter.items = arrayList;
                } else {
                    adapter.items = userList;
                }
                // Kept so a "more" row can start the narrower search with the same trimmed
                // keyword.
                adapter.setKeyword(searchText.getText().toString().trim());
                adapter.notifyDataSetChanged();
            } else if (resultList.getAdapter() instanceof AddFriendAdapter){
                AddFriendAdapter adapter = ((AddFriendAdapter) resultList.getAdapter());
                // No trimming and no keyword here, so the add-friend list shows every result it
                // receives.
                adapter.results = userList;
                adapter.notifyDataSetChanged();
            }
        }
        if (userList != null && userList.size() == 0){
            findViewById(ResourceIds.IdRes.tv_search_empty).setVisibility(View.VISIBLE);
        } else {
            findViewById(ResourceIds.IdRes.tv_search_empty).setVisibility(View.GONE);
        }
    }

    /**
     * Goes through the TextWatcher, which hides the clear button and empties the list.
     */
    public void clearInput() {
        searchText.setText("");
    }

    @Subscribe
    public void AddUserRequestSuccess(AddUserRequestEvent event) {
        ToastAlone.showToast(this, "好友请求已成功发送！");
    }

    private void updateHint() {
        // Mode values outside 0 to 3 leave the layout's own hint in place.
        switch (searchMode) {
            case 0:
            case 1:
            case 2:
                searchText.setHint(ResourceIds.StringRes.hint_search_all);
                break;
            case 3:
                searchText.setHint(ResourceIds.StringRes.hint_search_mobile_account);
                break;
        }
    }

    /**
     * this method will be called in main(ui) thread
     */
    private void doSearch() {
        // Whitespace-only input trims to empty, so no query is sent.
        String text = searchText.getText().toString().trim();
        if (!TextUtils.isEmpty(text)){
            searcher.loadMessages(text, searchMode, moreMode);
        }
    }

    void bindListeners() {
        clearButton.setOnClickListener(this);
        findViewById(ResourceIds.IdRes.tv_cancel).setOnClickListener(this);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && s.length() != 0) {
                    if (clearButton.getVisibility() != View.VISIBLE) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                    // In mode 3, typing only toggles the clear button; the query waits for the
                    // keyboard search action.
                    if (searchMode != 3){
                        doSearch();
                    }
                } else {
                    if (clearButton.getVisibility() != View.INVISIBLE) {
                        clearButton.setVisibility(View.INVISIBLE);
                    }
                    // Empties the list directly without querying.
                    onUsersFound(null);
                }
            }
        });
        searchText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                }
                // Returns true for every action, not just search, so all editor actions count as
                // handled here.
                return true;
            }
        });
    }
}
