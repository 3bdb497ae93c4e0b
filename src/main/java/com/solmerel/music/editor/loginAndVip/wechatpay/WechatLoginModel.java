/*
 * Two public fields, openid and access_token, with no behaviour.
 */
package com.solmerel.music.editor.loginAndVip.wechatpay;

/** WeChat's access-token answer. */
public class WechatLoginModel {
    public String openid;
    public String access_token;
}
