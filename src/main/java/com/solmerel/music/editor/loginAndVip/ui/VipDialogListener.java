/*
 * Callbacks from VipDialog: membership already held, or dialog dismissed.
 */
package com.solmerel.music.editor.loginAndVip.ui;

/**
 * 会员弹窗回调
 */
public interface VipDialogListener {
    void onVipAvailable();

    void onDismissed();
}
