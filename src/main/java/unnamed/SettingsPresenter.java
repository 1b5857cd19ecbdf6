package unnamed;

import com.dalsalix.messenger.ApplicationC;

public class SettingsPresenter {
    private AppUpdateChecker model;
    private UpdateCallbacks.UpdateListener view;
    private cep disposables;

    public SettingsPresenter(UpdateCallbacks.UpdateListener view) {
        this.model = new AppUpdateChecker();
        this.view = view;
        disposables = new cep();
    }

    public void refresh() {
        view.onPersonNotifyChanged(model.isGroupNotifyEnabled());
        view.onGroupNotifyChanged(model.isPersonNotifyEnabled());
    }

    public void saveFlags(boolean group, boolean person) {
        model.saveNotifySettings(group, person);
    }

    public void loadCacheSize() {
        cbo subscription = cbj.a(new cbj.a<String>() {
            @Override
            public void a(cbn<? super String> emitter) {
                String size = FileUtils2.getCacheSize(ApplicationC.appContext);
                emitter.a(size);
                emitter.a();
            }
        }).a(cbr.a()).b(cen.a()).b(new cbn<String>() {
            @Override
            public void a() {

            }

            @Override
            public void a(Throwable throwable) {

            }

            @Override
            public void a(String size) {
                view.onUpdateError(size);
            }
        });
        disposables.a(subscription);
    }

    public void clearCache() {
        cbo subscription = cbj.a(new cbj.a<Object>() {
            @Override
            public void a(cbn<? super Object> emitter) {
                FileUtils2.clearCache(ApplicationC.appContext);
                emitter.a((Object) null);
            }
        }).a(cbr.a()).b(cen.a()).b(new cbn<Object>() {
            @Override
            public void a() {

            }

            @Override
            public void a(Throwable throwable) {

            }

            @Override
            public void a(Object o) {
                view.onCheckStart();
            }
        });
        disposables.a(subscription);
    }

    public void fetchInfo(final String UpdateUrl, final String newUpdateVersionStr) {
        cbo subscription = cbj.a(new cbj.a<AppUpdateInfo>() {
            @Override
            public void a(cbn<? super AppUpdateInfo> emitter) {
                emitter.a(model.checkAppUpdate(UpdateUrl, newUpdateVersionStr));
                emitter.a();
            }
        }).a(cbr.a()).b(cen.a()).b(new cbn<AppUpdateInfo>() {
            @Override
            public void a() {

            }

            @Override
            public void a(Throwable throwable) {

            }

            @Override
            public void a(AppUpdateInfo info) {
                view.onUpdateAvailable(info);
            }
        });
        disposables.a(subscription);
    }

    public void dispose() {
        disposables.a();
    }
}
