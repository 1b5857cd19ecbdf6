/*
 * Backs a settings screen. It reads and saves the person and group notification flags on the
 * caller's thread. It also runs the cache-size query, cache clearing and the app-update check on
 * IO threads and delivers their results on the main thread. None of the three background methods
 * clears the container first, so several can run at once; dispose cancels them all.
 */
package unnamed;

import com.dalsalix.messenger.ApplicationC;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SettingsPresenter {
    private AppUpdateChecker model;
    private UpdateCallbacks.UpdateListener view;
    private CompositeSubscription disposables;

    public SettingsPresenter(UpdateCallbacks.UpdateListener view) {
        this.model = new AppUpdateChecker();
        this.view = view;
        disposables = new CompositeSubscription();
    }

    /**
     * Both flags are read from the model and pushed to the view, person first.
     */
    public void refresh() {
        view.onPersonNotifyChanged(model.isPersonNotifyEnabled());
        view.onGroupNotifyChanged(model.isGroupNotifyEnabled());
    }

    /**
     * The parameters come in group-then-person order, but the model takes person then group, so
     * the two are swapped on the way through.
     */
    public void saveFlags(boolean group, boolean person) {
        model.saveNotifySettings(person, group);
    }

    /**
     * The size string from FileUtils2.getCacheSize reaches the view through onUpdateError.
     */
    public void loadCacheSize() {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> emitter) {
                String size = FileUtils2.getCacheSize(ApplicationC.appContext);
                emitter.onNext(size);
                emitter.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(String size) {
                view.onUpdateError(size);
            }
        });
        disposables.add(subscription);
    }

    /**
     * After FileUtils2.clearCache returns, onNext with null makes the subscriber call
     * view.onCheckStart. If clearCache throws, that call does not happen.
     */
    public void clearCache() {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> emitter) {
                FileUtils2.clearCache(ApplicationC.appContext);
                emitter.onNext((Object) null);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<Object>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(Object o) {
                view.onCheckStart();
            }
        });
        disposables.add(subscription);
    }

    /**
     * Passes both strings to checkAppUpdate unchanged and forwards its result, null included, to
     * onUpdateAvailable.
     */
    public void fetchInfo(final String UpdateUrl, final String newUpdateVersionStr) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<AppUpdateInfo>() {
            @Override
            public void call(Subscriber<? super AppUpdateInfo> emitter) {
                emitter.onNext(model.checkAppUpdate(UpdateUrl, newUpdateVersionStr));
                emitter.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<AppUpdateInfo>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(AppUpdateInfo info) {
                view.onUpdateAvailable(info);
            }
        });
        disposables.add(subscription);
    }

    /**
     * clear keeps the container usable, so new requests can start after dispose.
     */
    public void dispose() {
        disposables.clear();
    }
}
