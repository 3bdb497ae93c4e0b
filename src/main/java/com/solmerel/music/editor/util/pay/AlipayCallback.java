/*
 * Receives the resultStatus, memo and result entries of an Alipay payment answer.
 */
package com.solmerel.music.editor.util.pay;

public interface AlipayCallback {
    void onResult(String resultStatus, String memo, String result);
}
