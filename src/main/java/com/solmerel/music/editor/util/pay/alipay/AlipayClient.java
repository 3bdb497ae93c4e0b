/*
 * The setters fill the order string, callback and loading flag, so setOrderInfo and setCallback
 * must be called before pay; with no callback set, the UI-thread step fails. Each pay call starts
 * a new thread, because PayTask.payV2 blocks. That thread then hands the three result entries to
 * the callback through runOnUiThread.
 */
package com.solmerel.music.editor.util.pay.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.solmerel.music.editor.util.pay.AlipayCallback;

import java.util.Map;

/** Pays an order through Alipay off the main thread and answers on it. */
public class AlipayClient {
    private final Activity activity;
    private String orderInfo;
    private AlipayCallback callback;
    private boolean showLoading;

    public AlipayClient(Activity activity) {
        this.activity = activity;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }

    public void setCallback(AlipayCallback callback) {
        this.callback = callback;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    public void pay() {
        new Thread(() -> {
            Map<String, String> result = new PayTask(activity).payV2(orderInfo, showLoading);
            activity.runOnUiThread(() -> callback.onResult(result.get("resultStatus"), result.get("memo"), result.get("result")));
        }).start();
    }
}
