/*
 * Builds a recent list for the view from two sources: pending user messages fetched through
 * UserSyncService, and group action messages from the system group conversation of the current
 * session. loadRecent does the loading on an IO thread and joins users before groups according to
 * the requested type. It then delivers the joined list through onListLoaded, followed by the full,
 * untrimmed user list through onListUpdated, both on the main thread. recentList is written on the
 * IO thread in loadUsers and read on the main thread in onCompleted, which is why it is volatile.
 * In TYPE_ALL mode each source is cut to at most four entries plus one "more" marker item.
 */
package unnamed;

import android.text.TextUtils;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.utils.PreferencesManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ContactListPresenter {
    /**
     * Values for loadRecent's type; any other value loads nothing and emits an empty list.
     */
    public static int TYPE_ALL = 0;
    public static int TYPE_USER = 1;
    public static int TYPE_GROUP = 2;

    private ListCallbacks.ListListener view;
    private CompositeSubscription disposables;

    /**
     * Holds every user item from the latest loadUsers call, not trimmed by the limit. It is
     * replaced rather than changed in place, so the main thread reads a complete list.
     */
    private volatile ArrayList<GroupItem> recentList = new ArrayList<GroupItem>();

    public ContactListPresenter(ListCallbacks.ListListener view) {
        this.view = view;
        disposables = new CompositeSubscription();
    }

    /**
     * Runs clearDealMessages on a plain new thread outside the subscription container, so detach
     * does not stop it and nothing reports when it ends.
     */
    public void syncInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserSyncService bean = new UserSyncService();
                bean.clearDealMessages();
            }
        }).start();
    }

    public void loadRecent(final int type) {
        disposables.clear();
        Subscription subscription = Observable.create(new Observable.OnSubscribe<List<GroupItem>>() {
            @Override
            public void call(Subscriber<? super List<GroupItem>> emitter) {
                int limitNum = 0;
                if (type == TYPE_ALL) {
                    limitNum = 4;
                }

                List<GroupItem> results = new ArrayList<GroupItem>();
                ArrayList<GroupItem> groups = null;
                List<GroupItem> users = null;

                // A limitNum of 0 means no limit in both loaders, so only TYPE_ALL caps each
                // source at 4. Users come first and groups second; each part was sorted on its
                // own, so the joined list is not sorted as a whole.
                if (type == TYPE_ALL) {
                    groups = loadGroups(limitNum);
                    users = loadUsers(limitNum);
                    results.addAll(users);
                    results.addAll(groups);
                } else if (type == TYPE_GROUP) {
                    groups = loadGroups(limitNum);
                    results.addAll(groups);
                } else if (type == TYPE_USER) {
                    users = loadUsers(limitNum);
                    results.addAll(users);
                }

                emitter.onNext(results);
                emitter.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<GroupItem>>() {
            @Override
            public void onCompleted() {
                // Runs after onNext and hands the view the untrimmed user list, which for TYPE_ALL
                // can be longer than what onListLoaded received. For TYPE_GROUP it is whatever an
                // earlier load left there, at first an empty list.
                view.onListUpdated(recentList);
            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(List<GroupItem> listResult) {
                view.onListLoaded(listResult);
            }
        });
        disposables.add(subscription);
    }

    /**
     * Before building the list, sets the preference flag named by the current jid plus
     * "hasNewAuthMsg" to false. Once the limit is reached, the next item adds a "more_user" marker
     * and the item after that ends the loop. For example, six messages with limit 4 give four
     * entries plus the marker, while exactly four give no marker. A null fetch result returns an
     * empty list and leaves recentList unchanged.
     */
    private List<GroupItem> loadUsers(int limitNum) {
        UserSyncService bean = new UserSyncService();
        List<GroupItem> list = bean.fetchDealMessages();
        PreferencesManager.getInstance().putBoolean(ClientSession.rootNode.currentUser.userBuilder.getJid() + "hasNewAuthMsg", false);

        List<GroupItem> dataList = new ArrayList<GroupItem>();

        if (list != null) {
            recentList = new ArrayList<GroupItem>(list);
            for (GroupItem item : list) {
                if (limitNum > 0 && dataList.size() == limitNum) {
                    GroupItem moreItem = new GroupItem();
                    moreItem.jid = "more_user";
                    moreItem.unreadCount = 1;
                    moreItem.sortFlag = "-1";
                    dataList.add(moreItem);
                    continue;
                } else {
                    if (limitNum > 0 && dataList.size() > limitNum) {
                        break;
                    }
                }

                // An item is skipped only when an earlier entry has the same jid and photoUrl and
                // that entry's sortFlag is "0"; entries with any other sortFlag never block a
                // repeat.
                Boolean hasUser = false;
                for (int i = 0; i < dataList.size(); i++) {
                    if (dataList.get(i).jid.equals(item.jid) && dataList.get(i).photoUrl.equals(item.photoUrl) && dataList.get(i).sortFlag.equals("0")) {
                        hasUser = true;
                    }
                }
                if (!hasUser) {
                    dataList.add(item);
                }
            }

            Collections.sort(dataList);
            return dataList;
        }

        return dataList;
    }

    /**
     * Looks for the session whose other id is the system group address among the open sessions,
     * and falls back to the settings lookup if none is found. Each loaded message becomes a
     * GroupItem, but only body type 400 is kept, and actions whose jid is the current user's are
     * left out. Unlike loadUsers, reaching the limit does not end the loop: after the "more_group"
     * marker, every later message is passed over.
     */
    private ArrayList<GroupItem> loadGroups(int limitNum) {
        ChatMessageBatch gbatch = null;
        for (ChatMessageBatch batch : ClientSession.rootNode.getSession().state.sessions) {
            if ("system.group@chatapp.example".equals(batch.conversation.getOtherid())) {
                gbatch = batch;
                break;
            }
        }

        if (gbatch == null) {
            gbatch = ClientSession.rootNode.getSession().settings.getSession("system.group@chatapp.example");
        }

        ConversationController gdao = new ConversationController();
        gdao.conversation = gbatch;
        // Loads the latest messages through a controller pointed at gbatch, before that batch's
        // message list is read below.
        gdao.loadLatestMessages(null);
        List<ChatMessage> messageList = gbatch.messages();

        List<GroupItem> dataList = new ArrayList<GroupItem>();

        for (ChatMessage message : messageList) {
            GroupItem item = new GroupItem();
            // The limit counts items already added, so messages dropped by the type or jid checks
            // do not use it up.
            if (limitNum > 0) {
                if (dataList.size() == limitNum) {
                    item.jid = "more_group";
                    item.unreadCount = 2;
                    item.sortFlag = "-1";
                    dataList.add(item);
                    continue;
                } else {
                    if (dataList.size() > limitNum) {
                        continue;
                    }
                }
            }

            item.unreadCount = 2;
            item.thumbUrl = message.getGroupActionBody().getRequestId();

            item.type = message.packetBuilder.getBodytype();
            item.jid = message.getGroupActionBody().getJid();
            item.group = message.getGroupActionBody().getGroup();
            item.action = message.getGroupActionBody();

            // Uses cts, falling back to srccts when cts is 0. The formatted time is stored in
            // pinyin and becomes part of the preference key read in hasNewMessage.
            long time = message.packetBuilder.getCts();
            if (time == 0) {
                time = message.packetBuilder.getSrccts();
            }

            item.pinyin = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(time);
            if (!dataList.contains(item)) {
                switch (item.type) {
                    case 400:
                        // sortFlag "1" marks an action whose preference flag is set, "0" one whose
                        // flag is absent or false.
                        if (hasNewMessage(message.getGroupActionBody().getJid(), message.getGroupActionBody().getGroup().getGroupJid(), item.pinyin)) {
                            item.sortFlag = "1";
                        } else {
                            item.sortFlag = "0";
                        }

                        if (item.type == 406 || item.type == 400) {
                            PIMEMessage.BodyGROUPAction action = item.action;
                            // Skip actions whose jid is the current user
                            if (!TextUtils.isEmpty(action.getJid()) && action.getJid().equals(ClientSession.rootNode.currentUser.userBuilder.getJid())) {

                            } else {
                                dataList.add(item);
                            }
                        } else {
                            dataList.add(item);
                        }

                        break;
                }
            }
        }

        if (dataList != null) {
            Collections.sort(dataList);
        }

        return (ArrayList<GroupItem>) dataList;
    }

    /**
     * The key is groupJid, jid and the formatted time joined with no separator; a missing key
     * reads as false.
     */
    private Boolean hasNewMessage(String jid, String groupJid, String ptime) {
        PreferencesManager mpreference = PreferencesManager.getInstance();
        return mpreference.getBoolean(groupJid + jid + ptime, false);
    }


    /**
     * Unsubscribes the container for good, so any later loadRecent subscription is unsubscribed as
     * soon as it is added.
     */
    public void detach() {
        if (!disposables.isUnsubscribed()) {
            disposables.unsubscribe();
        }
    }
}
