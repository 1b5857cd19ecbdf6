/*
 * Fetches a captcha image over HTTP with a bounded number of attempts and reports the outcome
 * through a callback. The shared UserSession's userId is sent as captcha_key when present. A
 * fetched image is stored in that session's avatar field before the callback is told of success.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class CaptchaManager {

    enum CaptchaType {
        kNormalCaptcha, kLoginCaptcha, kModifyCaptcha, kRegister,
    }

    public interface CaptchaCallback {
        public void onResult(boolean success, String msg, Object captcha);
    }

    public UserSession captchaState;

    public CaptchaManager() {
        captchaState = UserSession.getInstance();
    }

    public void fetchCaptchaWithRetries(CaptchaCallback callback, int retris) {
        fetchCaptchaOfType(CaptchaType.kNormalCaptcha, callback, retris);
    }

    public void fetchCaptchaOfType(CaptchaType type, CaptchaCallback callback,
            int retris) {
        Map<String, String> params = new HashMap<String, String>();

        // Attempts are capped at 5, and one is used up before each request; fetchCaptcha's 2 gives
        // two requests: 2 becomes 1, a failure recurses with 1, which becomes 0, and a second
        // failure recurses with 0, which reports "got error".
        retris = retris > 5 ? 5 : retris;
        if (retris <= 0) {
            callback.onResult(false, "got error", null);
            return;
        }
        retris--;

        if (this.captchaState.userId != null) {
            params.put("captcha_key", this.captchaState.userId);
        }

        if (type == CaptchaType.kNormalCaptcha) {
            byte[] res = HttpUtils.fetchBytes(HttpUtils.appendParams(
                    ServiceLocator.helper.getCaptchaUrl(), params));
            if (res != null) {
                this.captchaState.avatar = res;
                callback.onResult(true, null, res);
            } else {
                fetchCaptchaOfType(type, callback, retris);
            }
        } else {
            // other captcha types are not supported
            callback.onResult(false, "unimplemented", null);
        }

    }

    public void fetchCaptcha(final CaptchaCallback callback) {
        this.fetchCaptchaWithRetries(callback, 2);
    }

}
