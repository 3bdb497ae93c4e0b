/*
 * init builds the one shared instance from the application context and registers the app id with
 * WeChat; getInstance returns null until init has run. login asks WeChat for snsapi_userinfo
 * authorisation with state "login". Of the Callback methods, only onFailure is called here: when
 * WeChat is not installed, or when sendReq returns false.
 */
package com.solmerel.music.editor.util;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** WeChat log-in through the WeChat SDK; fails at once where WeChat is not installed. */
public class WechatLoginHelper {
    private static WechatLoginHelper instance;
    private final IWXAPI api;

    public interface Callback {
        void onSuccess(String code);

        void onCancel();

        void onFailure();
    }

    private WechatLoginHelper(Context context, String appId) {
        api = WXAPIFactory.createWXAPI(context, appId, false);
        api.registerApp(appId);
    }

    public static void init(Context context, String appId) {
        // Each call replaces the previous instance; taking the application context keeps an
        // Activity out of the static field.
        instance = new WechatLoginHelper(context.getApplicationContext(), appId);
    }

    public static WechatLoginHelper getInstance() {
        return instance;
    }

    public void login(Callback callback) {
        if (!api.isWXAppInstalled()) {
            callback.onFailure();
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "login";
        if (!api.sendReq(req)) {
            callback.onFailure();
        }
    }
}
