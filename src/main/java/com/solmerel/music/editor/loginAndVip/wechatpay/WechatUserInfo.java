package com.solmerel.music.editor.loginAndVip.wechatpay;

/** WeChat's user-info answer; errcode is set on failure. */
public class WechatUserInfo {
    public String openid;
    public String nickname;
    /**
     * errcode is kept as text, so compare it as a string, not a number.
     */
    public String errcode;
}
