/*
 * Fetches the account balance, the recharge product list and a per-product balance for the stored
 * xsid. Each network call runs on an IO thread, and results reach the view on the Android main
 * thread. Every load clears the shared CompositeSubscription first, so starting one request
 * unsubscribes any request still running, and only the newest one can reach the view. The xsid is
 * read from ClientSession each time a request runs, not when the presenter is built.
 */
package unnamed;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class BalancePresenter {
    private BalanceCallbacks.BalanceListener view;
    /**
     * Created here and shared by all three requests; its methods are called on IO threads, never
     * on the main thread.
     */
    private RechargeApi model;
    private CompositeSubscription disposables;

    public BalancePresenter(BalanceCallbacks.BalanceListener view) {
        this.view = view;
        model = new RechargeApi();
        disposables = new CompositeSubscription();
    }

    /**
     * A result of -1 from getAccountBalance counts as failure: onError is signalled, and since
     * this subscriber's onError is empty the view hears nothing. Any other value, such as 12.5,
     * goes to onBalanceLoaded.
     */
    public void loadBalance() {
        disposables.clear();
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Double>() {
            @Override
            public void call(Subscriber<? super Double> emitter) {
                String xsid = ClientSession.rootNode.currentUser.getStoredXsid();
                double val = model.getAccountBalance(xsid);
                if (val != -1) {
                    emitter.onNext(val);
                } else {
                    emitter.onError((Throwable) null);
                }
                emitter.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<Double>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(Double val) {
                view.onBalanceLoaded(val);
            }
        });
        disposables.add(subscription);
    }

    /**
     * Whatever getRechargeList returns, null or an empty list included, goes straight to
     * onRechargeListLoaded. An exception thrown by the model lands in the empty onError and is
     * dropped.
     */
    public void loadList() {
        disposables.clear();
        Subscription subscription = Observable.create(new Observable.OnSubscribe<List<RechargeItem>>() {
            @Override
            public void call(Subscriber<? super List<RechargeItem>> emitter) {
                String xsid = ClientSession.rootNode.currentUser.getStoredXsid();
                List<RechargeItem> products = model.getRechargeList(xsid);
                emitter.onNext(products);
                emitter.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<List<RechargeItem>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(List<RechargeItem> products) {
                view.onRechargeListLoaded(products);
            }
        });
        disposables.add(subscription);
    }

    /**
     * Unlike loadBalance, a -1 result is reported here: onError passes -1.0 to onBalanceChanged,
     * so the view gets the same value on failure that the model returned. productNo is final so
     * the anonymous OnSubscribe can capture it.
     */
    public void loadBalanceOf(final String productNo) {
        disposables.clear();
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Double>() {
            @Override
            public void call(Subscriber<? super Double> emitter) {
                String xsid = ClientSession.rootNode.currentUser.getStoredXsid();
                double val = model.getBalanceByCode(xsid, productNo);
                if (val != -1) {
                    emitter.onNext(val);
                } else {
                    emitter.onError(new Throwable());
                }
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<Double>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                view.onBalanceChanged(-1.0);
            }

            @Override
            public void onNext(Double val) {
                view.onBalanceChanged(val);
            }
        });
        disposables.add(subscription);
    }

    /**
     * Clears rather than unsubscribes, so the presenter can still start new loads after this call.
     */
    public void dispose() {
        disposables.clear();
    }
}
