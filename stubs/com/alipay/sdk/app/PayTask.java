// Stand-in for the Alipay SDK's PayTask: there is no Alipay here, so a payment is answered as cancelled by the user (resultStatus 6001), unless a test set another answer with setAnswer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests: the resultStatus later payments are answered with ("6001", cancelled, until set). */
    public static void setAnswer(String status) {
        resultStatus = status;
    }

    /**
     * Returns at once; Alipay's payV2 blocks until the user finishes.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("result", "");
        result.put("memo", "");
        return result;
    }
}
