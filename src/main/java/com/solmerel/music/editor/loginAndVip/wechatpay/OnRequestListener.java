package com.solmerel.music.editor.loginAndVip.wechatpay;

/** Result of a WeChat payment: errorCode 0 is paid. */
public interface OnRequestListener {
    /**
     * WechatPayTools reports -1 when WeChat is missing and -2 when sending fails.
     */
    void onCallback(int errorCode, String errorText);
}
