/*
 * Reports whether the device supports fingerprints, replying with success and a payload of "true"
 * or "false" from FingerUtil.ifSupportFinger.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.symetor.ecpmobile.ecp.utils.FingerUtil;
import com.symetor.ecpmobilecore.json.JSONObject;

/**
 * 判断安卓设备是否支持指纹
 */
public class CMDSupportFinger extends BaseCMD {
    private Context context;
    private static final String TAG = "CMDSupportFinger";

    public CMDSupportFinger(Activity activity, WebView webView, WebBridge bridge) {
        super(activity, webView, bridge);
        // The activity is kept as the Context passed to FingerUtil.getInstance.
        context = activity;
    }

    @Override
    public String doWork(JSONObject jsonObject) {

        boolean ifSupportFinger = FingerUtil.getInstance(context).ifSupportFinger();

        Log.i(TAG, "设备是否支持指纹：" + ifSupportFinger);
        // The success flag is always true; the page must read the payload text to learn whether
        // fingerprints are supported.
        return this.mBridge.buildReturn(true,ifSupportFinger + "");
    }
}
