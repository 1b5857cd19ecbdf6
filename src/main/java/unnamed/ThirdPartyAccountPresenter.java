/*
 * Binds, unbinds and lists the third-party accounts linked to the current user, and keeps a JSON
 * copy of the linked accounts in AccountPrefs under that user's jid. onStatus binds an account and
 * onCodeReceived unbinds one; when the server reports success, each rewrites the local copy before
 * telling the view. onFailure fetches the linked-account list for a jid, stores the raw array
 * locally and returns it parsed. All three make their HTTP call on an IO thread, report on the
 * main thread and clear the shared container first, so a new call cancels one still running.
 * onSuccess shuts the container for good.
 */
package unnamed;

import com.dalsalix.messenger.ui.account.AccountPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ThirdPartyAccountPresenter implements UiCallbacks.PrimaryListener {
    /**
     * Gets onStart2 after a bind, onFinish after an unbind, onResults with the fetched list, and
     * onError with the failure message, which is null when the HTTP call itself failed.
     */
    private UiCallbacks.SearchListener view;
    private CompositeSubscription disposables;

    public ThirdPartyAccountPresenter(UiCallbacks.SearchListener view) {
        this.view = view;
        disposables = new CompositeSubscription();
    }

    @Override
    public void onStatus(final int thirdType, final String token, final String openId, final String openKey) {
        disposables.clear();
        Subscription subscription = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> emitter) {
                try {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("jid", ClientSession.rootNode.currentUser.userBuilder.getJid());
                    map.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
                    map.put("thirdType", String.valueOf(thirdType));
                    map.put("accessToken", token);

                    switch (thirdType) {
                        case 1:
                            map.put("openId", openId);
                            map.put("appId", "YOUR_WECHAT_APP_ID");
                            break;
                        case 2:
                            map.put("openId", openKey);
                            map.put("appId", "YOUR_TYPE2_APP_ID");
                            break;
                        case 3:
                            map.put("openId", openId);
                            map.put("appId", "YOUR_TYPE3_APP_ID");
                            break;
                    }

                    // A reply equal to HttpUtils.failMessage is treated as a failed request. Any
                    // other text is parsed as JSON, and a body that is not JSON, or that has no
                    // errorCode, throws into the catch below.
                    String responseStr = HttpUtils.postForm(ApiUrls.getInstance().getBindThirdAccountUrl(), map);
                    if (!HttpUtils.failMessage.equals(responseStr)) {
                        JSONObject json = new JSONObject(responseStr);
                        if (json.getInt("errorCode") == 0) {
                            JSONObject result = json.getJSONObject("data");
                            // The local copy is updated on the IO thread, before the view hears of
                            // success.
                            updateLocalAccount(thirdType, result.optString("name"));
                            emitter.onNext((String) null);
                        } else {
                            emitter.onError(new Throwable(json.optString("errorMessage")));
                        }
                    } else {
                        emitter.onError(new Throwable());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception itself is passed on, so the view receives its message.
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                view.onError(throwable.getMessage());
            }

            @Override
            public void onNext(String s) {
                view.onStart2();
            }
        });
        disposables.add(subscription);
    }

    @Override
    public void onCodeReceived(final int thirdType) {
        disposables.clear();
        Subscription subscription = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> emitter) {
                try {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("jid", ClientSession.rootNode.currentUser.userBuilder.getJid());
                    map.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
                    map.put("thirdType", String.valueOf(thirdType));

                    switch (thirdType) {
                        case 1:
                            map.put("appId", "YOUR_WECHAT_APP_ID");
                            break;
                        case 2:
                            map.put("appId", "YOUR_TYPE2_APP_ID");
                            break;
                        case 3:
                            map.put("appId", "YOUR_TYPE3_APP_ID");
                            break;
                    }

                    String responseStr = HttpUtils.postForm(ApiUrls.getInstance().getUnbindThirdAccountUrl(), map);
                    if (!HttpUtils.failMessage.equals(responseStr)) {
                        JSONObject json = new JSONObject(responseStr);
                        if (json.getInt("errorCode") == 0) {
                            removeLocalAccount(thirdType);
                            emitter.onNext((String) null);
                        } else {
                            emitter.onError(new Throwable(json.optString("errorMessage")));
                        }
                    } else {
                        emitter.onError(new Throwable());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                view.onError(throwable.getMessage());
            }

            @Override
            public void onNext(String s) {
                view.onFinish();
            }
        });
        disposables.add(subscription);
    }

    @Override
    public void onFailure(final String jid) {
        disposables.clear();
        Subscription subscription = Observable.create(new Observable.OnSubscribe<List<MessageMeta>>() {
            @Override
            public void call(Subscriber<? super List<MessageMeta>> emitter) {
                try {
                    String xsid = ClientSession.rootNode.currentUser.getStoredXsid();
                    HashMap<String, String> map = new HashMap<>();
                    map.put("jid", jid);
                    map.put("xsid", xsid);
                    String responseStr = HttpUtils.getWithParams(ApiUrls.getInstance().getBindThirdStatusUrl(), map);
                    if (!HttpUtils.failMessage.equals(responseStr)) {
                        JSONObject json = new JSONObject(responseStr);
                        if (json.getInt("code") == 0) {
                            JSONArray jsonArr = json.getJSONArray("data");
                            List<MessageMeta> list = parseAccounts(jsonArr.toString());
                            AccountPrefs.getInstance().setString(ClientSession.rootNode.currentUser.userBuilder.getJid(), jsonArr.toString());
                            emitter.onNext(list);
                        } else {
                            emitter.onError(new Throwable(json.optString("message")));
                        }
                    } else {
                        emitter.onError(new Throwable());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<MessageMeta>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                view.onError(throwable.getMessage());
            }

            @Override
            public void onNext(List<MessageMeta> metaList) {
                view.onResults(metaList);
            }
        });
        disposables.add(subscription);
    }

    @Override
    public void onSuccess() {
        if (!disposables.isUnsubscribed()) {
            disposables.unsubscribe();
        }
    }

    /**
     * Maps each array object to a MessageMeta: jid becomes title, name becomes summary, source
     * becomes link, and type stays type. Missing keys become empty strings or 0. On a parse error
     * the exception is printed and the entries read so far are returned, so an empty string yields
     * an empty list.
     */
    public static List<MessageMeta> parseAccounts(String jsonStr) {
        List<MessageMeta> list = new ArrayList<MessageMeta>();
        try {
            JSONArray jsonArr = new JSONArray(jsonStr);
            for(int i = 0; i<jsonArr.length(); i++){
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                MessageMeta m = new MessageMeta();
                m.title = jsonObj.optString("jid");
                m.summary = jsonObj.optString("name");
                m.link = jsonObj.optString("source");
                m.type = jsonObj.optInt("type");
                list.add(m);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Writes the fields back under the same keys parseAccounts reads, so a save followed by a
     * parse gives back title, summary, link and type. The whole stored value for the current
     * user's jid is replaced.
     */
    public void saveAccounts(List<MessageMeta> accounts) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (MessageMeta meta : accounts) {
            JSONObject obj = new JSONObject();
            obj.put("jid", meta.title);
            obj.put("name", meta.summary);
            obj.put("type", meta.type);
            obj.put("source", meta.link);
            jsonArray.put(obj);
        }
        AccountPrefs.getInstance().setString(ClientSession.rootNode.currentUser.userBuilder.getJid(), jsonArray.toString());
    }

    /**
     * Renames the first entry whose type matches, or appends a new entry with the current jid, the
     * name and the type but no source. For example, stored types [1, 3] and a bind of type 2 give
     * [1, 3, 2], while a bind of type 3 only renames the existing type-3 entry.
     */
    private void updateLocalAccount(int thirdType, String name) {
        String accountString = AccountPrefs.getInstance().getString(ClientSession.rootNode.currentUser.userBuilder.getJid());
        List<MessageMeta> metaList = parseAccounts(accountString);
        if (metaList != null) {
            boolean exists = false;
            for (MessageMeta mm : metaList) {
                if (mm.type == thirdType) {
                    exists = true;
                    mm.summary = name;
                    break;
                }
            }

            if (!exists) {
                MessageMeta mm = new MessageMeta();
                mm.title = ClientSession.rootNode.currentUser.userBuilder.getJid();
                mm.summary = name;
                mm.type = thirdType;
                metaList.add(mm);
            }
        } else {
            metaList = new ArrayList<>();
            MessageMeta mm = new MessageMeta();
            mm.title = ClientSession.rootNode.currentUser.userBuilder.getJid();
            mm.summary = name;
            mm.type = thirdType;
            metaList.add(mm);
        }

        try {
            saveAccounts(metaList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops every stored entry whose type matches, not just the first, and saves the rest. For
     * example, stored types [1, 2, 1] with thirdType 1 leave [2]. When the stored value parses to
     * no entries, an empty array is saved.
     */
    private void removeLocalAccount(int thirdType) {
        String accountString = AccountPrefs.getInstance().getString(ClientSession.rootNode.currentUser.userBuilder.getJid());
        List<MessageMeta> metaList = parseAccounts(accountString);
        if (metaList != null) {
            Iterator<MessageMeta> iterator = metaList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().type == thirdType) {
                    iterator.remove();
                }
            }
        } else {
            metaList = new ArrayList<>();
        }

        try {
            saveAccounts(metaList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
