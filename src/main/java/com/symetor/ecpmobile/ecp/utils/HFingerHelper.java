package com.symetor.ecpmobile.ecp.utils;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

/**
 * 指纹辅助类：是否支持指纹、是否录入指纹，以及一次指纹验证（结果交给 HFingerListerner）。
 */
public class HFingerHelper {

    /** 验证超时 */
    private static final int RESULT_TIMEOUT = 1;
    /** 验证失败 */
    private static final int RESULT_FAILED = 2;

    /** 系统的指纹超时错误码 FingerprintManager.FINGERPRINT_ERROR_TIMEOUT */
    private static final int FINGERPRINT_ERROR_TIMEOUT = 3;

    private static CancellationSignal cancellationSignal;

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
        return FingerprintManagerCompat.from(context).isHardwareDetected();
    }

    /**
     * @summary 设备是否已录入指纹
     */
    public static boolean hasFingerprint(Context context) {
        return FingerprintManagerCompat.from(context).hasEnrolledFingerprints();
    }

    /**
     * @summary 开始一次指纹验证，第一个结果交给 listener 后结束；再次调用时取消上一次验证
     */
    public static void authenticate(Context context, final HFingerListerner listener) {
        cancel();
        final CancellationSignal signal = cancellationSignal = new CancellationSignal();
        FingerprintManagerCompat.from(context).authenticate(null, 0, signal,
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        if (!signal.isCanceled())
                            listener.onFingerAuthResult(false,
                                    errMsgId == FINGERPRINT_ERROR_TIMEOUT ? RESULT_TIMEOUT : RESULT_FAILED);
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        if (!signal.isCanceled())
                            listener.onFingerAuthResult(true, 0);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        if (!signal.isCanceled()) {
                            signal.cancel();
                            listener.onFingerAuthResult(false, RESULT_FAILED);
                        }
                    }
                }, null);
    }

    /**
     * @summary 取消正在进行的验证
     */
    public static void cancel() {
        if (cancellationSignal != null)
            cancellationSignal.cancel();
    }
}
