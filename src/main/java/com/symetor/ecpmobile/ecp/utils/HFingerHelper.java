/*
 * Forwards fingerprint checks to FingerUtil. Two static queries report hardware support and
 * enrolled prints. authenticate keeps its FingerUtil in a static field so cancel can stop the same
 * check later, and turns the string codes FingerUtil returns into a success flag and a reason.
 */
package com.symetor.ecpmobile.ecp.utils;

import android.content.Context;

import com.symetor.ecpmobile.ecp.view.CCBCallBack;

/**
 * 指纹辅助类：是否支持指纹、是否录入指纹，以及指纹验证（结果交给 HFingerListerner），均由 FingerUtil 完成。
 */
public class HFingerHelper {

    private static FingerUtil fingerUtil;

    public interface HFingerListerner {
        /**
         * @param success 是否验证成功
         * @param result  失败原因：1 超时，2 失败
         */
        void onFingerAuthResult(boolean success, int result);
    }

    /**
     * @summary 设备是否有指纹硬件
     */
    public static boolean isFingerprintSupported(Context context) {
        return FingerUtil.getInstance(context).ifSupportFinger();
    }

    /**
     * @summary 设备是否已录入指纹
     */
    public static boolean hasFingerprint(Context context) {
        return FingerUtil.getInstance(context).hasFinger();
    }

    /**
     * @summary 开始指纹验证：FingerUtil 回调 "2" 成功，"1" 出错（如超时，验证结束），"3" 指纹不符
     */
    public static void authenticate(Context context, final HFingerListerner listener) {
        fingerUtil = FingerUtil.getInstance(context);
        fingerUtil.checkFinger(new CCBCallBack() {
            @Override
            public void callback(Object obj) {
                // "2" gives (true, 2), "1" gives (false, 1), and "3" or any other value gives
                // (false, 2). The reason is 2 even on success, so callers read it only when
                // success is false.
                listener.onFingerAuthResult("2".equals(obj), "1".equals(obj) ? 1 : 2);
            }
        });
    }

    /**
     * @summary 取消正在进行的验证
     */
    public static void cancel() {
        // Before the first authenticate call the field is null and cancel does nothing.
        if (fingerUtil != null)
            fingerUtil.cancleFinger();
    }
}
