package unnamed;

import java.util.List;

public class BalancePresenter {
    private BalanceCallbacks.BalanceListener view;
    private RechargeApi model;
    private cep disposables;

    public BalancePresenter(BalanceCallbacks.BalanceListener view) {
        this.view = view;
        model = new RechargeApi();
        disposables = new cep();
    }

    public void loadBalance() {
        disposables.a();
        cbo subscription = cbj.a(new cbj.a<Double>() {
            @Override
            public void a(cbn<? super Double> emitter) {
                String xsid = ClientSession.rootNode.currentUser.getStoredXsid();
                double val = model.getAccountBalance(xsid);
                if (val != -1) {
                    emitter.a(val);
                } else {
                    emitter.a((Throwable) null);
                }
                emitter.a();
            }
        }).a(cbr.a()).b(cen.a()).b(new cbn<Double>() {
            @Override
            public void a() {

            }

            @Override
            public void a(Throwable throwable) {

            }

            @Override
            public void a(Double val) {
                view.onBalanceLoaded(val);
            }
        });
        disposables.a(subscription);
    }

    public void loadList() {
        disposables.a();
        cbo subscription = cbj.a(new cbj.a<List<RechargeItem>>() {
            @Override
            public void a(cbn<? super List<RechargeItem>> emitter) {
                String xsid = ClientSession.rootNode.currentUser.getStoredXsid();
                List<RechargeItem> products = model.getRechargeList(xsid);
                emitter.a(products);
                emitter.a();
            }
        }).a(cbr.a()).b(cen.a()).b(new cbn<List<RechargeItem>>() {
            @Override
            public void a() {

            }

            @Override
            public void a(Throwable throwable) {

            }

            @Override
            public void a(List<RechargeItem> products) {
                view.onRechargeListLoaded(products);
            }
        });
        disposables.a(subscription);
    }

    public void loadBalanceOf(final String productNo) {
        disposables.a();
        cbo subscription = cbj.a(new cbj.a<Double>() {
            @Override
            public void a(cbn<? super Double> emitter) {
                String xsid = ClientSession.rootNode.currentUser.getStoredXsid();
                double val = model.getBalanceByCode(xsid, productNo);
                if (val != -1) {
                    emitter.a(val);
                } else {
                    emitter.a(new Throwable());
                }
            }
        }).a(cbr.a()).b(cen.a()).b(new cbn<Double>() {
            @Override
            public void a() {

            }

            @Override
            public void a(Throwable throwable) {
                view.onBalanceChanged(-1.0);
            }

            @Override
            public void a(Double val) {
                view.onBalanceChanged(val);
            }
        });
        disposables.a(subscription);
    }

    public void dispose() {
        disposables.a();
    }
}
