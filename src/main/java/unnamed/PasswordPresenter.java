package unnamed;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PasswordPresenter implements Callbacks.StatusCallback {
    Callbacks.ErrorCallback view;
    private cep disposables;

    public PasswordPresenter(Callbacks.ErrorCallback view) {
        this.view = view;
        disposables = new cep();
    }

    @Override
    public void onResult(final String oldPassword, final String newPassword) {
        disposables.a();
        cbo subscription = cbj.a(new cbj.a<Map<String, String>>() {
            @Override
            public void a(cbn<? super Map<String, String>> observableEmitter) {
                Map<String, String> map = new HashMap<String, String>();

                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
                    params.put("oldpw", oldPassword);
                    params.put("newpw_shadow", StringUtil.digest(newPassword, "SHA-1"));

                    String result = HttpUtils.postForm(ApiUrls.getInstance().getChangePasswordUrl(), params);

                    if (TextUtils.isEmpty(result) || HttpUtils.failMessage.equals(result)) {
                        map.put("resCode", String.valueOf(5));
                    } else {
                        JSONObject resultData = new JSONObject(result);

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
                    map.put("resCode", String.valueOf(5));
                }

                observableEmitter.a(map);
            }
        }).b(cen.a()).a(cbr.a()).b(new cbn<Map<String, String>>() {
            @Override
            public void a() {

            }

            @Override
            public void a(Throwable throwable) {

            }

            @Override
            public void a(Map<String, String> resultMap) {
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
        disposables.a(subscription);
    }

    @Override
    public void onComplete() {
        if (!disposables.c()) {
            disposables.D_();
        }
    }
}
