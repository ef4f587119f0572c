/*
 * Wraps the support-library fingerprint manager to check for hardware, a secure lock screen and
 * enrolled fingerprints, and to run authentication. checkFinger stores the caller's callback and
 * starts authentication with a shared CancellationSignal. The inner callback shows a toast and
 * reports each outcome as a string code. cancleFinger cancels the current attempt, and the next
 * checkFinger replaces the cancelled signal.
 */
package com.symetor.ecpmobile.ecp.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.widget.Toast;

import com.symetor.ecpmobile.ecp.view.CCBCallBack;

public class FingerUtil {
    /**
     * Created once by the first getInstance call and reused afterwards.
     */
    private static FingerUtil fingerUtil;

    FingerprintManagerCompat fingerprintManager;
    /**
     * Reused across attempts until it is cancelled. A cancelled signal cannot be reused, so
     * checkFinger swaps in a new one.
     */
    CancellationSignal cancellationSignal = new CancellationSignal();
    private CCBCallBack ccbCallBack;
    private static Context context;

    private FingerUtil() {
        // Reads the static context, so getInstance must set it before the first construction.
        fingerprintManager = FingerprintManagerCompat.from(context);
    }

    /**
     * @param mContext 上下文
     * @return FingerUtil
     * @summary 获取唯一实例
     */
    public static FingerUtil getInstance(Context mContext) {
        // Every call replaces the static context used for toasts and the keyguard lookup, but the
        // fingerprint manager keeps the context from the first call.
        context = mContext;
        if (fingerUtil == null)
            fingerUtil = new FingerUtil();
        return fingerUtil;
    }

    /**
     * @return boolean
     * @summary 判断是否支持指纹
     */
    public boolean ifSupportFinger() {
        return fingerprintManager.isHardwareDetected();
    }

    /**
     * @return boolean
     * @summary 判断是否有安全设置
     */
    public boolean isSafety() {
        // True only when the device lock screen is secured, for example with a PIN, pattern or
        // password.
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardSecure();
    }

    /**
     * @return boolean
     * @summary 判断是否有注册指纹
     */
    public boolean hasFinger() {
        return fingerprintManager.hasEnrolledFingerprints();
    }


    /**
     * @param ccbCallBack to return result
     * @summary 验证指纹
     */
    public void checkFinger(CCBCallBack ccbCallBack) {
        // Replaces any earlier callback, so results from an attempt still running go to the newest
        // caller.
        this.ccbCallBack = ccbCallBack;
        if (fingerprintManager != null) {
            if (cancellationSignal.isCanceled()) {
                cancellationSignal = new CancellationSignal();
            }
            // Authenticates with a null crypto object and flags 0. It is skipped when no
            // fingerprint manager was obtained.
            fingerprintManager.authenticate(null, 0, cancellationSignal, callback, null);
        }
    }

    /**
     * Codes passed to ccbCallBack: "1" means an error, "2" means success, and "3" means a
     * fingerprint that did not match. Help messages are not reported.
     */
    FingerprintManagerCompat.AuthenticationCallback callback = new FingerprintManagerCompat.AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            // The toast shows the error text supplied by the system.
            Toast.makeText(context, errString, Toast.LENGTH_SHORT).show();
            if (ccbCallBack != null)
                ccbCallBack.callback("1");
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            Toast.makeText(context, "指纹验证成功！", Toast.LENGTH_SHORT).show();
            if (ccbCallBack != null)
                ccbCallBack.callback("2");
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            Toast.makeText(context, "指纹验证失败, 请重新尝试！", Toast.LENGTH_SHORT).show();
            if (ccbCallBack != null)
                ccbCallBack.callback("3");
        }
    };

    /**
     * @summary 取消验证
     */
    public void cancleFinger() {
        // Cancels the signal in use, which makes the next checkFinger create a fresh one.
        cancellationSignal.cancel();
    }

}
