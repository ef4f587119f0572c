/*
 * Reports whether fingerprints are set up on the device, answering with a success reply whose
 * payload is the string "true" or "false" from FingerUtil.hasFinger.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.symetor.ecpmobile.ecp.utils.FingerUtil;
import com.symetor.ecpmobilecore.json.JSONObject;

/**
 * 判断安卓设备是否有设置指纹
 */
public class CMDHasFinger extends BaseCMD{
    private Context context;
    private static final String TAG = "CMDHasFinger";

    public CMDHasFinger(Activity activity, WebView webView, WebBridge bridge) {
        super(activity, webView, bridge);
        // The activity is kept as a Context for FingerUtil.getInstance.
        context = activity;
    }

    @Override
    public String doWork(JSONObject jsonObject) {

        boolean hasFinger = FingerUtil.getInstance(context).hasFinger();

        Log.i(TAG, "设备是否设置指纹：" + hasFinger);
        // The reply is always a success; the answer is in the payload, not in the success flag.
        return this.mBridge.buildReturn(true,hasFinger + "");
    }
}
