package unnamed;

import java.util.ArrayList;
import java.util.List;

public class MessageListPresenter {
    public static int FILTER_ALL = 0;
    public static int FILTER_GROUP = 2;
    public static int FILTER_USER = 1;

    private UserListCallbacks.UserListListener view;
    private cep disposables;

    public MessageListPresenter(UserListCallbacks.UserListListener view) {
        this.view = view;
        disposables = new cep();
    }

    public void loadMessages(final String query, final int mode, final int filter) {
        disposables.a();
        cbo subscription = cbj.a(new cbj.a<List<UserSearchResult>>() {
            @Override
            public void a(cbn<? super List<UserSearchResult>> emitter) {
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

                List<UserSearchResult> reList = searcher.removeDuplicates(results);

                emitter.a(reList);//过滤重复数据后
            }
        }).b(cen.a()).a(cbr.a()).b(new cbn<List<UserSearchResult>>() {
            @Override
            public void a() {

            }

            @Override
            public void a(Throwable throwable) {

            }

            @Override
            public void a(List<UserSearchResult> userResults) {
                view.onUsersFound(userResults);
            }
        });
        disposables.a(subscription);
    }

    public void dispose() {
        disposables.D_();
    }
}
