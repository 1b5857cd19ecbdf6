/*
 * Changes the account password by posting the stored xsid, the old password and a SHA-1 hash of
 * the new password to the change-password endpoint. The reply is turned into a numeric result code
 * for the view. The request runs on an IO thread, and the code, with an optional message, reaches
 * the view on the main thread through onError, which is called for every outcome. onResult starts
 * a request and onComplete shuts the subscription container.
 */
package unnamed;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PasswordPresenter implements Callbacks.StatusCallback {
    Callbacks.ErrorCallback view;
    private CompositeSubscription disposables;

    public PasswordPresenter(Callbacks.ErrorCallback view) {
        this.view = view;
        disposables = new CompositeSubscription();
    }

    @Override
    public void onResult(final String oldPassword, final String newPassword) {
        disposables.clear();
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Map<String, String>>() {
            @Override
            public void call(Subscriber<? super Map<String, String>> observableEmitter) {
                Map<String, String> map = new HashMap<String, String>();

                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
                    params.put("oldpw", oldPassword);
                    // Only the new password is hashed; the old one is sent as given.
                    params.put("newpw_shadow", StringUtil.hash(newPassword, "SHA-1"));

                    String result = HttpUtils.postForm(ApiUrls.getInstance().getChangePasswordUrl(), params);

                    if (TextUtils.isEmpty(result) || HttpUtils.failMessage.equals(result)) {
                        map.put("resCode", String.valueOf(5));
                    } else {
                        JSONObject resultData = new JSONObject(result);

                        // isNull is true both for a missing key and for a JSON null, so either one
                        // counts as no error.
                        if (!resultData.isNull("error")) {
                            String message = resultData.getString("error");
                            if (TextUtils.isEmpty(message)) {
                                map.put("resCode", String.valueOf(4));
                            } else if ("invalid token".equals(message)) {
                                map.put("resCode", String.valueOf(1));
                            } else if ("invalid oldpw".equals(message)) {
                                map.put("resCode", String.valueOf(2));
                            } else {
                                map.put("resCode", String.valueOf(3));
                                map.put("resString", message);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reply that is not JSON lands here too, and gets the same code 5 as an
                    // empty reply.
                    map.put("resCode", String.valueOf(5));
                }

                observableEmitter.onNext(map);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Map<String, String>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(Map<String, String> resultMap) {
                // -100 when the response carried no result code
                int resultCode = -100;
                if (resultMap.containsKey("resCode")) {
                    resultCode = Integer.valueOf(resultMap.get("resCode"));
                }

                String resultMsg = null;
                if (resultMap.containsKey("resString")) {
                    resultMsg = resultMap.get("resString");
                }

                view.onError(resultCode, resultMsg);
            }
        });
        disposables.add(subscription);
    }

    @Override
    public void onComplete() {
        if (!disposables.isUnsubscribed()) {
            disposables.unsubscribe();
        }
    }
}
