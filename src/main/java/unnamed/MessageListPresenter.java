/*
 * Searches users and groups for a query on an IO thread and hands the merged list, with duplicates
 * removed, to the view on the main thread. The mode picks which UserSearcher searches run, and in
 * modes 0 and 2 the filter narrows the search to users, groups or both. Each new search clears the
 * shared container, which cancels a search still running.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MessageListPresenter {
    /**
     * Read only in modes 0 and 2; FILTER_ALL runs both user searches and the group search.
     */
    public static int FILTER_ALL = 0;
    public static int FILTER_GROUP = 2;
    public static int FILTER_USER = 1;

    private UserListCallbacks.UserListListener view;
    private CompositeSubscription disposables;

    public MessageListPresenter(UserListCallbacks.UserListListener view) {
        this.view = view;
        disposables = new CompositeSubscription();
    }

    /**
     * Mode 1 merges local and organisation users, modes 0 and 2 follow the filter, and mode 3
     * merges remote users with organisation users. Any other mode leaves results empty, and that
     * empty list still goes through removeDuplicates and reaches the view.
     */
    public void loadMessages(final String query, final int mode, final int filter) {
        disposables.clear();
        Subscription subscription = Observable.create(new Observable.OnSubscribe<List<UserSearchResult>>() {
            @Override
            public void call(Subscriber<? super List<UserSearchResult>> emitter) {
                UserSearcher searcher = new UserSearcher();

                ArrayList<UserSearchResult> results = new ArrayList<UserSearchResult>();

                switch (mode) {
                    case 1:
                        results.clear();
                        List<UserSearchResult> local = searcher.searchLocalUsers(query);
                        List<UserSearchResult> org = searcher.searchOrgUsers(query);
                        results.addAll(local);
                        results.addAll(org);
                        break;
                    case 2:
                    case 0:
                        results.clear();
                        if (filter == FILTER_ALL || filter == FILTER_USER) {
                            List<UserSearchResult> lu = searcher.searchLocalUsers(query);
                            List<UserSearchResult> ou = searcher.searchOrgUsers(query);
                            results.addAll(lu);
                            results.addAll(ou);
                        }
                        if (filter == FILTER_ALL || filter == FILTER_GROUP) {
                            results.addAll(searcher.searchGroups(query));
                        }
                        break;
                    case 3:
                        results.clear();
                        ArrayList<UserSearchResult> lr = searcher.searchUsersRemote(query);
                        List<UserSearchResult> oconn = searcher.searchOrgUsers(query);
                        results.addAll(lr);
                        results.addAll(oconn);
                        break;
                }

                // The order of the addAll calls above sets the order in which removeDuplicates
                // sees entries: local or remote results first, then organisation results, then
                // groups.
                List<UserSearchResult> reList = searcher.removeDuplicates(results);

                emitter.onNext(reList);//过滤重复数据后
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<UserSearchResult>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(List<UserSearchResult> userResults) {
                view.onUsersFound(userResults);
            }
        });
        disposables.add(subscription);
    }

    /**
     * Unsubscribes the container itself rather than clearing it, so any later loadMessages
     * subscription is unsubscribed as soon as it is added.
     */
    public void dispose() {
        disposables.unsubscribe();
    }
}
