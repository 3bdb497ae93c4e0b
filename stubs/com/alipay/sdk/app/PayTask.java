/*
 * Stand-in for the Alipay billing SDK (not served): every payment answers unpaid (6001, cancelled).
 * Only a test's own call to answerWith may make it answer otherwise.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public final class PayTask {
    private static String answer = "6001";

    public PayTask(Activity activity) {
    }

    public static void answerWith(String resultStatus) {
        answer = resultStatus;
    }

    /**
     * Returns the preset status; Alipay performs a real payment.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", answer);
        result.put("memo", "9000".equals(answer) ? "" : "用户取消");
        result.put("result", "");
        return result;
    }
}
