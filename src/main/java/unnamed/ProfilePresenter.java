/*
 * Loads the account information from AccountInfoProvider on an IO thread and delivers it to the
 * view on the main thread. loadProfile clears any earlier load before starting.
 */
package unnamed;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ProfilePresenter {
    private AccountCallbacks.AccountInfoCallback view;
    private AccountInfoProvider model;
    private CompositeSubscription disposables;

    public ProfilePresenter(AccountCallbacks.AccountInfoCallback view) {
        this.view = view;
        model = new AccountInfoProvider();
        disposables = new CompositeSubscription();
    }

    public void loadProfile() {
        disposables.clear();
        Subscription subscription = Observable.create(new Observable.OnSubscribe<AccountInfo>() {
            @Override
            public void call(Subscriber<? super AccountInfo> emitter) {
                // Whatever getAccountInfo returns, null included, is passed on. An exception it
                // throws goes to the empty onError, and the view hears nothing.
                emitter.onNext(model.getAccountInfo());
                emitter.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<AccountInfo>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(AccountInfo info) {
                view.onAccountLoaded(info);
            }
        });
        disposables.add(subscription);
    }

    /**
     * Only clears, so loadProfile can be called again afterwards.
     */
    public void detach() {
        disposables.clear();
    }
}
