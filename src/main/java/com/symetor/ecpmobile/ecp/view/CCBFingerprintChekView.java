/*
 * Holds only the listener type through which a fingerprint check reports its result and a back
 * press.
 */
package com.symetor.ecpmobile.ecp.view;

/**
 * 指纹校验视图，调用方通过 OnFingerprintCheckListener 接收校验结果与返回操作。
 */
public class CCBFingerprintChekView {

    public interface OnFingerprintCheckListener {
        void onFingerprintChecked(boolean result, Object object);

        void onFingerprintBack(boolean isBackPressed);
    }
}
