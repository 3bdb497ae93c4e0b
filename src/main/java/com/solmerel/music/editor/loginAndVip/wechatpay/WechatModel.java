package com.solmerel.music.editor.loginAndVip.wechatpay;

/** One WeChat order: number, fee in fen, description, package and notify URL. */
public class WechatModel {
    /**
     * WechatPayTools passes orderNo to WeChat as the prepay id.
     */
    public final String orderNo;
    /**
     * Fee in fen as text, e.g. 9.90 yuan is "990".
     */
    public final String totalFee;
    public final String body;
    public final String packageName;
    public final String notifyUrl;

    public WechatModel(String orderNo, String totalFee, String body, String packageName, String notifyUrl) {
        this.orderNo = orderNo;
        this.totalFee = totalFee;
        this.body = body;
        this.packageName = packageName;
        this.notifyUrl = notifyUrl;
    }
}
