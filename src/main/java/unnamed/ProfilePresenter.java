package unnamed;

public class ProfilePresenter {
    private AccountCallbacks.AccountInfoCallback view;
    private AccountInfoProvider model;
    private cep disposables;

    public ProfilePresenter(AccountCallbacks.AccountInfoCallback view) {
        this.view = view;
        model = new AccountInfoProvider();
        disposables = new cep();
    }

    public void loadProfile() {
        disposables.a();
        cbo subscription = cbj.a(new cbj.a<AccountInfo>() {
            @Override
            public void a(cbn<? super AccountInfo> emitter) {
                emitter.a(model.getAccountInfo());
                emitter.a();
            }
        }).a(cbr.a()).b(cen.a()).b(new cbn<AccountInfo>() {
            @Override
            public void a() {

            }

            @Override
            public void a(Throwable throwable) {

            }

            @Override
            public void a(AccountInfo info) {
                view.onAccountLoaded(info);
            }
        });
        disposables.a(subscription);
    }

    public void detach() {
        disposables.a();
    }
}
