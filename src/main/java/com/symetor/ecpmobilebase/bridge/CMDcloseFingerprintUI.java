package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.webkit.WebView;

import com.symetor.ecpmobile.ecp.utils.HFingerHelper;
import com.symetor.ecpmobilecore.json.JSONObject;

/**
 * 关闭指纹界面，直接返回成功
 */
public class CMDcloseFingerprintUI extends BaseCMD {

    public CMDcloseFingerprintUI(Activity context, WebView webView, WebBridge bridge) {
        super(context, webView, bridge);
    }

    @Override
    public String doWork(JSONObject data) {
        // Cancels the check openFingerprintUI started and always reports success with an empty payload.
        HFingerHelper.cancel();
        return this.mBridge.buildReturn(true, "");
    }
}
