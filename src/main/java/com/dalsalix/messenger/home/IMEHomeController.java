/*
 * Builds the home list from payment notices and news. PaymentNoticeLoader delivers them through
 * callbacks on a worker thread, and they are merged on the main thread through mainHandler.
 * loadPage starts one load at a time and passes the current news cursor. Every callback ends in
 * addEntries, which drops repeated notice keys, moves oldestServerId and the cursor, sorts, and
 * asks showRows to rebuild the rows. The toolbar reads HomeToolbarCache, which is checked on
 * onStart and refreshed when the bus event arrives.
 */
package com.dalsalix.messenger.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.dalsalix.base.user.bean.ApplicationModel;
import com.dalsalix.messenger.home.view.toolbarView.AppBarView;
import com.dalsalix.messenger.ui.BaseFrag;
import com.dalsalix.messenger.web.WebViewActivity;
import com.dttpay.jiaofutong.R;
import com.taobao.weex.bug.WeexActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import unnamed.ChatMessage;
import unnamed.ExtensionData;
import unnamed.HomeAdapter;
import unnamed.HomeItem;
import unnamed.HomeToolbarCache;
import unnamed.KeyValuePair;
import unnamed.PaymentNoticeLoader;
import unnamed.PaymentOrder;
import unnamed.Subscribe;
import unnamed.TaskExecutor;

/**
 * 首页: the toolbar of extensions, then the unpaid notices' envelope, then the payment notices and
 * the news, newest first. Scrolling to the end loads the next page.
 */
public class IMEHomeController extends BaseFrag implements PaymentNoticeLoader.PaymentListener {

    /**
     * The smallest serverid of the payment notices shown, Long.MAX_VALUE while none is; the loader
     * pages older notices from the server below it.
     */
    public static long oldestServerId = Long.MAX_VALUE;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The rows shown: the header, the entries and, while a page loads, the footer. */
    private final ArrayList<HomeItem> items = new ArrayList<>();
    /** Payment notices and news, newest first. */
    private final ArrayList<HomeItem> entries = new ArrayList<>();
    /**
     * These are the notice keys already added, so a notice that arrives from both the cache and
     * the server shows once.
     */
    private final HashSet<Long> shownServerIds = new HashSet<>();
    private final HomeToolbarCache toolbarCache = new HomeToolbarCache();
    private AppBarView appBarView;
    private RecyclerView listView;
    private HomeAdapter adapter;
    private PaymentNoticeLoader loader;
    private HomeItem footer;
    private int page;
    /** The time of the oldest news shown; 0 for the first page. */
    private long cursor;
    private boolean loading;
    /**
     * This is the number of unpaid notices at the last showRows. It starts at -1, so the first
     * build never counts as a change.
     */
    private int unpaidCount = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appBarView = (AppBarView) view.findViewById(R.id.home_appbar);
        listView = (RecyclerView) view.findViewById(R.id.homepage_detail_list);
        adapter = new HomeAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When the list comes to rest with its last row visible, the next page is asked
                // for. loadPage ignores the request while a page is still loading.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                    loadPage(page + 1);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        appBarView.setOnItemClickListener(new AppBarView.OnItemClickListener() {
            @Override
            public void onItemClick(int position, ExtensionData.ExtensionItem item) {
                // Only app list entries can be opened, and other extension items are ignored.
                if (item instanceof ApplicationModel.HomeToolbar) {
                    openExtension((ApplicationModel.HomeToolbar) item);
                }
            }
        });
        loader = new PaymentNoticeLoader(getActivity());
        // The static is reset because it may still hold a value from an earlier instance of this
        // page.
        oldestServerId = Long.MAX_VALUE;
        loadPage(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        toolbarCache.checkUpdate(getActivity(), getActivity().getPackageName(), 0, 0, "true");
        // The cached toolbar is shown at once, without waiting for the update check.
        showToolbar();
    }

    /**
     * The app list service answers the toolbar's request with value "true".
     */
    @Subscribe
    public void onToolbarList(KeyValuePair pair) {
        if (pair != null && "true".equals(pair.value)) {
            if (!TextUtils.isEmpty(pair.key)) {
                toolbarCache.put(pair.key);
            }
            // showToolbar touches the view, so it runs on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showToolbar();
                }
            });
        }
    }

    private void showToolbar() {
        // This returns when the view is not built yet or the fragment is detached.
        if (appBarView == null || getActivity() == null) {
            return;
        }
        ArrayList<ApplicationModel.HomeToolbar> data = toolbarCache.get(getActivity());
        // The toolbar list is copied into a list of the interface type, because a list of
        // HomeToolbar cannot be passed as a list of ExtensionItem. A null result stays null.
        appBarView.setExtensionData(data == null ? null : new ArrayList<ExtensionData.ExtensionItem>(data));
    }

    private void openExtension(ApplicationModel.HomeToolbar item) {
        // A web url wins over the Weex url. An entry with neither opens nothing.
        if (!TextUtils.isEmpty(item.url)) {
            Intent open = new Intent(getActivity(), WebViewActivity.class);
            open.putExtra("link_url", item.url);
            open.putExtra("title", item.title);
            startActivity(open);
        } else if (!TextUtils.isEmpty(item.weexUrl)) {
            WeexActivity.start(getActivity(), item.weexUrl);
        }
    }

    /**
     * Loads page p of the notices (local first, else from the server) and the news older than the
     * oldest shown, off the main thread.
     */
    private void loadPage(final int p) {
        if (loading) {
            return;
        }
        // Page and flag are set on the main thread before the worker starts, so onItems can read
        // which page is loading.
        loading = true;
        page = p;
        // The footer row shows only for later pages, because the first page has no list to extend
        // yet.
        if (p > 0) {
            footer = new HomeItem();
            footer.type = 7;
            showRows();
        }
        // The cursor is copied here, because addEntries may move it on the main thread while the
        // worker runs.
        final long newsCursor = cursor;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    loader.loadOrders(p, newsCursor, IMEHomeController.this);
                } finally {
                    // The finally block clears the loading flag even when loadOrders throws, so
                    // scrolling can ask again. Posting through the same handler places this after
                    // any rows the callbacks posted before loadOrders returned.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            footer = null;
                            showRows();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onItem(HomeItem order) {
        ArrayList<HomeItem> one = new ArrayList<>();
        one.add(order);
        postEntries(one);
    }

    /**
     * The cached notices of a page; after the first page the notices newer than the cache are
     * fetched.
     */
    @Override
    public void onItems(ArrayList<HomeItem> cached, Boolean first) {
        postEntries(cached);
        // On the first page the latest dueTime among the cached notices is found, and the notices
        // after it are fetched. An empty cache gives 0.
        if (page == 0) {
            long newest = 0;
            for (HomeItem item : cached) {
                newest = Math.max(newest, item.order.dueTime);
            }
            loader.loadOrdersAfter(newest, this);
        }
    }

    @Override
    public void onPackets(List<ChatMessage> msgs) {
        postEntries(toItems(msgs));
    }

    @Override
    public void onFetchedItems(ArrayList<HomeItem> items, Boolean first) {
        postEntries(items);
    }

    @Override
    public void onNewerPackets(List<ChatMessage> msgs) {
        postEntries(toItems(msgs));
    }

    private ArrayList<HomeItem> toItems(List<ChatMessage> msgs) {
        ArrayList<HomeItem> list = new ArrayList<>();
        if (msgs != null) {
            for (ChatMessage msg : msgs) {
                // Each message is parsed as a payment notice and then turned into a list row. A
                // null list gives no rows.
                list.add(loader.toListItem(loader.parsePaymentNotice(msg)));
            }
        }
        return list;
    }

    private void postEntries(final ArrayList<HomeItem> list) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                addEntries(list);
            }
        });
    }

    /**
     * Adds notices (each serverid once) and news; rows of no known type are left out.
     */
    void addEntries(List<HomeItem> list) {
        for (HomeItem item : list) {
            // Types 8 and 9 are payment notices, keyed by order.dueTime. The add returns false for
            // a key already seen, and that row is skipped.
            if (item.type == 8 || item.type == 9) {
                long serverId = item.order.dueTime;
                if (!shownServerIds.add(serverId)) {
                    continue;
                }
                // Only positive keys move the static down. For example, keys 50 then 30 leave it
                // at 30.
                if (serverId > 0 && serverId < oldestServerId) {
                    oldestServerId = serverId;
                }
            } else if (item.type >= 1 && item.type <= 5) {
                // Types 1 to 5 are news, and the cursor keeps the smallest ts seen. So ts 900 then
                // 700 gives 700, and the next page asks for news older than that.
                if (cursor == 0 || item.news.ts < cursor) {
                    cursor = item.news.ts;
                }
            } else {
                continue;
            }
            entries.add(item);
        }
        // HomeItem's own ordering decides the row order.
        Collections.sort(entries);
        showRows();
    }

    /**
     * The unpaid notices go into the header's envelope; the envelope deals its letters again when
     * their number changes.
     */
    private void showRows() {
        if (adapter == null) {
            return;
        }
        // The rows are rebuilt from scratch each time: the header, then the entries, then the
        // footer.
        items.clear();
        ArrayList<PaymentOrder> unpaid = new ArrayList<>();
        for (HomeItem item : entries) {
            // Only type 8 notices go into the header.
            if (item.type == 8) {
                unpaid.add(item.order);
            }
        }
        if (unpaid.size() > 0) {
            HomeItem header = new HomeItem();
            header.type = 6;
            header.children = unpaid;
            items.add(header);
            // The envelope is dealt again only when a count above zero changes, for example from 2
            // to 3. A change from 0 to 2 does not set it.
            if (unpaidCount > 0 && unpaidCount != unpaid.size()) {
                adapter.headerPayPending = true;
            }
        }
        unpaidCount = unpaid.size();
        items.addAll(entries);
        if (footer != null) {
            items.add(footer);
        }
        adapter.notifyDataSetChanged();
    }
}
