/*
 * Builds a WeChat PayReq from the app id, merchant id and order, and reports problems through
 * OnRequestListener with negative codes.
 */
package com.solmerel.music.editor.loginAndVip.wechatpay;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** WeChat payment through the WeChat SDK; reports an error where WeChat is not installed. */
public class WechatPayTools {
    public static void wechatPayUnifyOrder(Context context, String appId, String mchId, String key,
                                           WechatModel model, OnRequestListener listener) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId, false);
        // Returns -1 before the app is registered or a request is built.
        if (!api.isWXAppInstalled()) {
            listener.onCallback(-1, "未安装微信");
            return;
        }
        api.registerApp(appId);
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = mchId;
        req.prepayId = model.orderNo;
        req.packageValue = "Sign=WXPay";
        // Nonce and timestamp are decimal strings; the timestamp is whole seconds, so
        // 1700000000123 ms becomes "1700000000".
        req.nonceStr = String.valueOf(System.nanoTime());
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        // A false from sendReq gives -2; when it returns true, nothing is reported from here.
        if (!api.sendReq(req)) {
            listener.onCallback(-2, "支付失败");
        }
    }
}
